/*
 * Lets an animation receive the DynamicAnimBorder that binds to it.
 */
package miui.animation.physics;

public interface INeedBorderRef {
    void setBorder(DynamicAnimBorder border);
}
