/*
 * Robolectric tests that drive StateStyle on a View and check its translation, its FOREGROUND
 * color and a log of listener events. Frames advance only when a test calls idle, in 10 ms steps
 * from Views, so tests can look at values part way through a run. setUp attaches a fresh view,
 * builds the StateStyle on it and puts one TransitionListener into the shared recording config.
 * Only transitions that are given recording fill events, with "begin <tag>", "x <translationX>"
 * and "complete <tag>" entries in the order the callbacks arrive.
 */
package miui.animation;

import static miui.animation.Views.X;
import static miui.animation.Views.Y;
import static miui.animation.Views.attach;
import static miui.animation.Views.context;
import static miui.animation.Views.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import miui.animation.base.AnimConfig;
import miui.animation.controller.AnimState;
import miui.animation.controller.StateStyle;
import miui.animation.listener.TransitionListener;
import miui.animation.property.ViewProperty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static miui.animation.property.ViewPropertyExt.FOREGROUND;

@RunWith(RobolectricTestRunner.class)
public class StateStyleTest {
    private View view;
    private StateStyle style;
    /**
     * Filled only by the listener in recording, in callback order; tests read its first entry, its
     * last entry, or a count of entries.
     */
    private final List<String> events = new ArrayList<>();
    private final AnimConfig recording = new AnimConfig();

    @Before
    public void setUp() {
        view = attach(new View(context()));
        style = new StateStyle(view);
        // The listener goes on recording alone, so a transition run with null configs adds nothing
        // to events.
        recording.listeners.add(new TransitionListener() {
            @Override
            public void onBegin(Object toTag) {
                events.add("begin " + toTag);
            }

            @Override
            public void onUpdate(Object toTag, ViewProperty property, float value, boolean isCompleted) {
                // Only X updates are logged, and the entry holds the view's translationX when the
                // callback runs, not the value argument, so it shows what the view really holds
                // (an entry of "x 100.0" means the view was already at 100).
                if (property == X) {
                    events.add("x " + view.getTranslationX());
                }
            }

            @Override
            public void onComplete(Object toTag) {
                events.add("complete " + toTag);
            }
        });
    }

    /**
     * Property ends are timed by the wall clock, so frames go on until the run is over.
     */
    private void finish() {
        long deadline = System.currentTimeMillis() + 5000;
        // The 5000 ms wall-clock cap stops a run that never ends from hanging the test, and the
        // assert after the loop then fails it.
        while (style.isRunning() && System.currentTimeMillis() < deadline) {
            idle(10);
        }
        assertFalse(style.isRunning());
    }

    /**
     * Tagged state with one X target; tests chain add to put Y or FOREGROUND targets on it.
     */
    private static AnimState state(String tag, float x) {
        return new AnimState(tag).add(X, x);
    }

    @Test
    public void transitionAnimatesToTargetWithDelaysAndListener() {
        AnimState from = state("from", 0f).add(Y, 0f).add(FOREGROUND, Color.TRANSPARENT);
        AnimState to = state("to", 100f).add(Y, 100f).add(FOREGROUND, Color.BLUE);
        // The whole state waits 50 ms and yDelay holds Y back to 250 ms through relatedProperty.
        // Trace: idle(40) is 4 frames, still before 50 ms, so no event is logged; after 150 more
        // (190 ms) X is moving but Y, still short of 250 ms, stays at 0.
        to.getGlobalConfig().delay = 50;
        AnimConfig yDelay = new AnimConfig();
        yDelay.relatedProperty = Y;
        yDelay.delay = 250;
        style.transition(from, to, null, recording, yDelay);
        assertTrue(style.isRunning());
        idle(40);
        assertTrue(events.isEmpty());
        idle(150);
        assertEquals("begin to", events.get(0));
        assertTrue(view.getTranslationX() > 0 && view.getTranslationX() < 100);
        assertEquals(0f, view.getTranslationY(), 0f);
        int color = FOREGROUND.getIntValue(view);
        // A color that is neither end shows FOREGROUND is blended over frames and does not jump.
        assertTrue(color != Color.TRANSPARENT && color != Color.BLUE);
        finish();
        assertEquals(100f, view.getTranslationX(), 0f);
        assertEquals(100f, view.getTranslationY(), 0f);
        assertEquals(Color.BLUE, FOREGROUND.getIntValue(view));
        assertEquals("complete to", events.get(events.size() - 1));
        assertTrue(events.contains("x 100.0"));
    }

    @Test
    public void deltaIsAddedToStartOnce() {
        view.setTranslationX(10);
        // FLAG_DELTA makes 30 an offset from the start value: 10 + 30 = 40, and the delta is added
        // only once, not on every frame.
        style.transition(null, new AnimState("to").add(X, 30f, AnimState.FLAG_DELTA), null);
        finish();
        assertEquals(40f, view.getTranslationX(), 0f);
    }

    @Test
    public void thenRunsAfterCurrentAndTransitionClearsQueue() {
        // b is queued to start when a ends; recording goes only with b, so its "complete b" is
        // what shows the queued state ran.
        style.transition(null, state("a", 50f), null).then(state("b", 80f), null, recording);
        finish();
        assertEquals(80f, view.getTranslationX(), 0f);
        assertTrue(events.contains("complete b"));

        // c is queued and then transition replaces the run; translationX ends at 20, not 10, so
        // the queued c never plays.
        style.then(state("c", 10f), null);
        style.transition(null, state("a", 20f), null);
        finish();
        assertEquals(20f, view.getTranslationX(), 0f);
    }

    @Test
    public void setToJumpsAndNextTransitionStartsThere() {
        style.setTo(state("set", 50f).add(FOREGROUND, Color.RED));
        assertEquals(50f, view.getTranslationX(), 0f);
        assertEquals(Color.RED, FOREGROUND.getIntValue(view));
        assertFalse(style.isRunning());
        style.transition(null, state("to", 100f), null, recording);
        idle(50);
        // Entry 0 is "begin to" and entry 1 the first X update; substring(2) drops "x ", so "x
        // 57.5" gives 57.5. A first value at 50 or more shows the run began at the value setTo
        // left, not at 0.
        float first = Float.parseFloat(events.get(1).substring(2));
        assertTrue(first >= 50f && first < 100f);
    }

    @Test
    public void transitionWhileRunningAnimatesOnFromThere() {
        style.transition(null, state("to", 100f).add(Y, 100f), null);
        idle(100);
        float reached = view.getTranslationX();
        // The new state only has an X target, so Y goes on toward 100 from the first run while X
        // turns back toward 0.
        style.transition(null, state("back", 0f), null);
        idle(100);
        assertTrue(view.getTranslationX() > 0 && view.getTranslationX() < reached);
        assertTrue(view.getTranslationY() > reached);
        finish();
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(100f, view.getTranslationY(), 0f);
    }

    @Test
    public void cancelStaysEndJumps() {
        style.transition(null, state("to", 100f), null);
        idle(100);
        assertFalse(style.isEnd());
        // cancel freezes values where they are and counts as ended; end, further down, instead
        // jumps to the targets (X 0, Y 60).
        style.cancel();
        float stopped = view.getTranslationX();
        assertTrue(stopped > 0 && stopped < 100);
        assertFalse(style.isRunning());
        assertTrue(style.isEnd());
        idle(100);
        assertEquals(stopped, view.getTranslationX(), 0f);

        style.transition(null, state("to", 0f).add(Y, 60f), null);
        idle(100);
        style.end();
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(60f, view.getTranslationY(), 0f);
        assertFalse(style.isRunning());
    }

    @Test
    public void cancelOnePropertyOthersGoOnAndCleanDropsTarget() {
        style.transition(null, state("to", 100f).add(Y, 100f), null);
        idle(100);
        // Only X stops; Y keeps moving and the style is still running until Y arrives.
        style.cancel(X);
        float stoppedX = view.getTranslationX();
        float movingY = view.getTranslationY();
        idle(100);
        assertEquals(stoppedX, view.getTranslationX(), 0f);
        assertTrue(view.getTranslationY() > movingY);
        assertTrue(style.isRunning());
        finish();
        assertEquals(100f, view.getTranslationY(), 0f);

        style.clean();
        assertNull(style.getTarget());
    }

    @Test
    public void detachingViewCancels() {
        style.transition(null, state("to", 100f), null, recording);
        idle(100);
        ((ViewGroup) view.getParent()).removeView(view);
        assertFalse(style.isRunning());
        int heard = events.size();
        idle(100);
        assertEquals(heard, events.size());
    }

    @Test
    public void equalValuesAreSkippedAndEmptyStateRunsNothing() {
        // Y already holds its target of 30, so it is left out of the run and stays at 30 while X
        // animates.
        view.setTranslationY(30);
        style.transition(null, state("to", 100f).add(Y, 30f), null);
        idle(100);
        assertTrue(view.getTranslationX() > 0);
        finish();
        assertEquals(30f, view.getTranslationY(), 0f);

        // A state with no targets starts nothing, so the style is not running right after the
        // call.
        style.transition(null, new AnimState("empty"), null);
        assertFalse(style.isRunning());
    }
}
