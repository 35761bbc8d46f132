/*
 * Runs Robolectric tests on animation styles, advancing the clock with idle and then checking the
 * views. The tests cover timing with delay, cancel versus end, the foreground color on plain views
 * and images, font weight through the factory, pressed-state reports through the listener bus, and
 * a composed proxy that keeps going when one member throws.
 */
package miui.animation;

import static miui.animation.Views.X;
import static miui.animation.Views.attach;
import static miui.animation.Views.context;
import static miui.animation.Views.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.animation.base.AnimConfig;
import miui.animation.base.BaseAnimStyle;
import miui.animation.base.ForegroundColorStyle;
import miui.animation.base.PropertyStyle;
import miui.animation.base.StateMonitorDrawable;
import miui.animation.controller.StyleComposer;
import miui.animation.controller.StyleFactory;
import miui.animation.font.FontWeightProperty;
import miui.animation.font.FontWeightStyle;
import miui.animation.listener.ListenerBus;
import miui.animation.property.ViewPropertyExt;
import miui.animation.utils.EaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AnimStylesTest {

    /**
     * Starts a linear animation from 0 to 100 with the given delay and duration. The linear ease
     * keeps midway values predictable.
     */
    private static PropertyStyle startX(View view, long delay, long duration) {
        PropertyStyle style = new PropertyStyle(X);
        style.setTarget(view);
        AnimConfig config = new AnimConfig();
        config.delay = delay;
        config.ease = new EaseManager.InterpolateEaseStyle(EaseManager.LINEAR).setDuration(duration);
        style.setConfig(config);
        style.setValues(0f, 100f);
        style.start();
        return style;
    }

    @Test
    public void propertyStyleAnimatesAfterDelayForDuration() {
        View view = attach(new View(context()));
        PropertyStyle style = startX(view, 100, 200);
        assertTrue(style.isRunning());
        // 90 ms is still inside the 100 ms delay, so nothing has moved yet.
        idle(90);
        assertEquals(0f, view.getTranslationX(), 0f);
        // The idles add up to 210 ms, which is 110 ms into a 200 ms linear run, so about 55. The
        // 30 to 70 window allows for frame timing.
        idle(120);
        assertTrue(view.getTranslationX() > 30 && view.getTranslationX() < 70);
        assertTrue(style.isRunning());
        // Well past the 300 ms total, the value sits exactly at 100 and the style has stopped.
        idle(200);
        assertEquals(100f, view.getTranslationX(), 0f);
        assertFalse(style.isRunning());
    }

    @Test
    public void propertyStyleCancelStaysAndEndJumps() {
        View view = attach(new View(context()));
        PropertyStyle style = startX(view, 0, 200);
        idle(100);
        // cancel leaves the value where it was, and further idling must not move it.
        style.cancel();
        float stopped = view.getTranslationX();
        assertFalse(style.isRunning());
        assertTrue(stopped > 0 && stopped < 100);
        idle(200);
        assertEquals(stopped, view.getTranslationX(), 0f);

        style = startX(view, 0, 200);
        idle(50);
        // end jumps to the final value at once instead of waiting out the run.
        style.end();
        assertFalse(style.isRunning());
        assertEquals(100f, view.getTranslationX(), 0f);
    }

    @Test
    public void foregroundColorDrawsOverViewAndTintsImage() {
        View view = attach(new View(context()));
        ImageView image = attach(new ImageView(context()));
        // The same color animation runs once on a plain View and once on an ImageView.
        for (View target : new View[] {view, image}) {
            ForegroundColorStyle style = new ForegroundColorStyle();
            style.setTarget(target);
            style.setIntValues(Color.TRANSPARENT, Color.BLUE);
            style.start();
            idle(100);
            int midway = ViewPropertyExt.FOREGROUND.getIntValue(target);
            // Part way through, the recorded color is neither endpoint.
            assertTrue(midway != Color.TRANSPARENT && midway != Color.BLUE);
            idle(300);
            assertEquals(Color.BLUE, ViewPropertyExt.FOREGROUND.getIntValue(target));
            assertFalse(style.isRunning());
        }
        // A plain view gets a StateMonitorDrawable as its foreground. An image is tinted instead
        // with an SRC_ATOP filter of the final color.
        assertTrue(view.getForeground() instanceof StateMonitorDrawable);
        assertFalse(image.getForeground() instanceof StateMonitorDrawable);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontWeightStyleFromFactoryChangesWeight() {
        TextView text = attach(new TextView(context()));
        // An italic serif start checks that the weight change keeps the style.
        text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        BaseAnimStyle style = StyleFactory.createAnimStyle(text, new FontWeightProperty());
        // The factory picks FontWeightStyle for a FontWeightProperty.
        assertTrue(style instanceof FontWeightStyle);
        style.setValues(400f, 700f);
        style.start();
        idle(400);
        assertEquals(700, text.getTypeface().getWeight());
        assertTrue(text.getTypeface().isItalic());
        assertFalse(style.isRunning());
    }

    @Test
    public void monitorDrawableReportsPressedStateToBusListeners() {
        View view = new View(context());
        StateMonitorDrawable drawable = StateMonitorDrawable.setAndGet(view);
        // A second setAndGet on the same view returns the same drawable.
        assertSame(drawable, StateMonitorDrawable.setAndGet(view));
        List<Boolean> heard = new ArrayList<>();
        StateMonitorDrawable.IStateChangeListener listener = heard::add;
        ListenerBus.addListener(drawable, StateMonitorDrawable.IStateChangeListener.class, listener);
        view.setPressed(true);
        // Pressing the view reports true to the listener exactly once.
        assertEquals(Arrays.asList(true), heard);
        ListenerBus.removeListener(drawable, StateMonitorDrawable.IStateChangeListener.class, listener);
        view.setPressed(false);
        // After removal, unpressing is not heard, so the list still holds only the first report.
        assertEquals(Arrays.asList(true), heard);
    }

    @Test
    public void composedProxyForwardsToEveryStylePastOneThatThrows() {
        List<String> calls = new ArrayList<>();
        Runnable composed = StyleComposer.compose(Runnable.class,
                () -> calls.add("a"),
                () -> {
                    throw new IllegalStateException("broken style");
                },
                () -> calls.add("c"));
        composed.run();
        // The middle runnable throws, yet the third still runs.
        assertEquals(Arrays.asList("a", "c"), calls);
        // This only checks that compose returned a non-null proxy.
        assertNotEquals(null, composed);
    }
}
