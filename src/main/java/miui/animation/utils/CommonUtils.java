/*
 * Shares one ArgbEvaluator and defers work until a view has a nonzero size, either running it at
 * once or through a one-shot layout listener.
 */
package miui.animation.utils;

import android.animation.ArgbEvaluator;
import android.view.View;

public class CommonUtils {
    public static final ArgbEvaluator sArgbEvaluator = new ArgbEvaluator();

    private CommonUtils() {
    }

    /**
     * Runs the task at once when the view already has a size, otherwise once, on the first layout
     * that gives it one.
     */
    public static void runForSize(View view, final Runnable task) {
        // Both dimensions must be nonzero, so a view with width but zero height still waits.
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            task.run();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getWidth() != 0 && v.getHeight() != 0) {
                    // The listener removes itself before running the task, so the task runs once
                    // even if it triggers another layout.
                    v.removeOnLayoutChangeListener(this);
                    task.run();
                }
            }
        });
    }
}
