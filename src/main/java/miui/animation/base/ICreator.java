/*
 * Factory that returns an instance on request, used to build animators lazily.
 */
package miui.animation.base;

public interface ICreator<T> {
    T create();
}
