/*
 * Lets a property carry an int value, such as an ARGB color, without rounding it through float.
 */
package miui.animation.property;

/**
 * A property whose value is an int, such as an ARGB color, kept out of float.
 */
public interface IIntValueProperty<T> {
    void setIntValue(T target, int value);

    int getIntValue(T target);
}
