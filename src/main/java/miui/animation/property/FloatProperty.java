/*
 * Bridges android.util.Property's boxed Float get and set to primitive-float abstract methods that
 * subclasses implement.
 */
package miui.animation.property;

import android.util.Property;

/**
 * A float property of an object. It is an android.util.Property, so an ObjectAnimator can drive it.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setValue(T object, float value);

    public abstract float getValue(T object);

    @Override
    public void set(T object, Float value) {
        // Unboxing a null Float throws NullPointerException before setValue runs.
        setValue(object, value);
    }

    @Override
    public Float get(T object) {
        // The float from getValue is boxed for the Property API.
        return getValue(object);
    }
}
