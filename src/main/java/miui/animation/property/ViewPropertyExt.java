/*
 * Holds extra view properties that are not built into View. Today that is one foreground color,
 * kept per view in a weak map and read back as an int or as a float.
 */
package miui.animation.property;

import android.graphics.Color;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewPropertyExt {

    /**
     * The ARGB color drawn over a view. It only records the color, transparent before any;
     * ForegroundColorStyle does the drawing.
     */
    public static final ForegroundProperty FOREGROUND = new ForegroundProperty();

    private ViewPropertyExt() {
    }

    public static class ForegroundProperty extends ViewProperty implements IIntValueProperty<View> {
        /**
         * Weak keys, so recording a color does not keep a discarded view alive.
         */
        private final Map<View, Integer> colors = new WeakHashMap<>();

        /**
         * The constructor is private, so FOREGROUND is the only instance and every view's color
         * lives in one map.
         */
        private ForegroundProperty() {
            super("foreground");
        }

        @Override
        public void setIntValue(View target, int value) {
            colors.put(target, value);
        }

        @Override
        public int getIntValue(View target) {
            Integer color = colors.get(target);
            return color == null ? Color.TRANSPARENT : color;
        }

        @Override
        public void setValue(View target, float value) {
            // The float path goes through the int map, so getIntValue and getValue always agree.
            setIntValue(target, (int) value);
        }

        @Override
        public float getValue(View target) {
            // The int color is widened to float for callers that only use the ViewProperty API.
            return getIntValue(target);
        }
    }
}
