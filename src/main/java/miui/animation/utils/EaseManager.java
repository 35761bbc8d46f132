/*
 * Maps ease style codes to Android interpolators. An InterpolateEaseStyle carries a code and a
 * duration, and getInterpolator turns the code into a new interpolator on each call.
 */
package miui.animation.utils;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class EaseManager {
    /**
     * Codes read by getInterpolator. For example, code 2 yields a DecelerateInterpolator.
     */
    public static final int LINEAR = 0;
    public static final int ACCELERATE = 1;
    public static final int DECELERATE = 2;
    public static final int ACCELERATE_DECELERATE = 3;

    private EaseManager() {
    }

    public static class EaseStyle {
        public final int style;

        public EaseStyle(int style) {
            this.style = style;
        }
    }

    /**
     * An interpolated ease: one of the style codes above, or -1 for the animator's default, over
     * duration ms.
     */
    public static class InterpolateEaseStyle extends EaseStyle {
        /**
         * The duration defaults to 300 ms until setDuration is called.
         */
        public long duration = 300;

        public InterpolateEaseStyle(int style) {
            super(style);
        }

        /**
         * Returns this, so a call can be chained onto the constructor.
         */
        public InterpolateEaseStyle setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        @Override
        public String toString() {
            return "InterpolateEaseStyle{style=" + style + ", duration=" + duration + "}";
        }
    }

    /**
     * Null for -1 and unknown codes, so the animator keeps its default.
     */
    public static TimeInterpolator getInterpolator(InterpolateEaseStyle ease) {
        // ease must be non-null, since its style is read first.
        switch (ease.style) {
            case LINEAR:
                return new LinearInterpolator();
            case ACCELERATE:
                return new AccelerateInterpolator();
            case DECELERATE:
                return new DecelerateInterpolator();
            case ACCELERATE_DECELERATE:
                return new AccelerateDecelerateInterpolator();
            default:
                return null;
        }
    }
}
