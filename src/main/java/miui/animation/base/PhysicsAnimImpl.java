/*
 * Declares a class with no fields or methods.
 */
package miui.animation.base;

public class PhysicsAnimImpl {

}
