/*
 * Test helpers that put a view into a laid-out Robolectric Activity whose frames arrive only when
 * idle moves the main looper on. attach must run before any animation so the Choreographer is
 * paused with a 10 ms frame delay, and X and Y are ViewProperty wrappers over the view's
 * translations.
 */
package miui.animation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import miui.animation.property.ViewProperty;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Laid-out views in an Activity and a frame clock that moves only when a test says so.
 */
final class Views {
    static final ViewProperty X = wrap(View.TRANSLATION_X);
    static final ViewProperty Y = wrap(View.TRANSLATION_Y);
    private static final long FRAME_MS = 10;

    private Views() {
    }

    static <V extends View> V attach(V view) {
        // Pausing before the Activity is built means layout and any later animation frames advance
        // only through idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view, new FrameLayout.LayoutParams(100, 100));
        // One frame so the content view is laid out before the test uses it.
        idle(10);
        return view;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Frame by frame: one long idleFor skips frames.
     */
    static void idle(long ms) {
        // Whole frames only, rounding up: idle(15) runs steps at t = 0 and t = 10, so 20 ms pass.
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        }
    }

    private static ViewProperty wrap(Property<View, Float> property) {
        // The wrapper takes the Android property's name, and its get and set go straight to that
        // property.
        return new ViewProperty(property.getName()) {
            @Override
            public void setValue(View view, float value) {
                property.set(view, value);
            }

            @Override
            public float getValue(View view) {
                return property.get(view);
            }
        };
    }
}
