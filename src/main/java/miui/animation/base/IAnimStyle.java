/*
 * Defines the operations shared by animation styles and their implementations: start, end and
 * cancel control, an enable switch, a target view, a config, and float or int values with their
 * current and target readings.
 */
package miui.animation.base;

import android.view.View;

import miui.animation.property.FloatProperty;

public interface IAnimStyle {
    void cancel();

    void cancel(FloatProperty... propertyList);

    void enable(boolean enable);

    void end();

    AnimConfig getConfig();

    int getCurrentIntValue();

    float getCurrentValue();

    View getTarget();

    int getTargetIntValue();

    float getTargetValue();

    boolean isEnabled();

    boolean isRunning();

    void setConfig(AnimConfig config);

    void setIntValues(int... intValues);

    void setTarget(View view);

    void setValues(float... values);

    void start();
}
