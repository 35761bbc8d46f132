/*
 * Animates one view's properties from a "from" state to a "to" state, driven by a TimeAnimator. A
 * call to transition, or a queued then step, goes through runTransition. It waits for the view's
 * size, copies the states into mFrom and mTo, and fills in missing from values. prepare then
 * reuses or creates a style for each property with merged configs and keeps only the styles that
 * have a real change, and start runs the animator. On each frame, onFrameUpdate starts the styles
 * on the first frame, ends styles whose time is up and reports their values. When none remain, it
 * applies the end state, makes it the new from state and runs the next queued step. Detaching the
 * view cancels the run.
 */
package miui.animation.controller;

import android.animation.TimeAnimator;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.animation.base.AnimConfig;
import miui.animation.base.BaseAnimStyle;
import miui.animation.base.IAnimStyle;
import miui.animation.listener.TransitionListener;
import miui.animation.property.IIntValueProperty;
import miui.animation.property.ISpecificProperty;
import miui.animation.property.ViewProperty;
import miui.animation.utils.CommonUtils;
import miui.animation.utils.EaseManager;

/**
 * 控制一个动画
 */
public class StateStyle {
    private static final String TAG = "miui_anim";

    public static final String TAG_FROM = "from";
    public static final String TAG_TO = "to";

    /**
     * Held weakly so the controller does not keep the view alive; runTransition and
     * applyStateValues return early when it is gone.
     */
    private WeakReference<View> targetRef;
    private TimeAnimator animator;
    /**
     * Every animator tick goes to onFrameUpdate; the tick's own time arguments are ignored and
     * elapsed time comes from the wall clock instead.
     */
    private TimeAnimator.TimeListener timeListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animator, long totalTime, long deltaTime) {
            onFrameUpdate();
        }
    };
    private IAnimStyle composedStyle;
    /**
     * Cache of styles by property, kept across transitions so prepare can reuse a style; only
     * clean empties it.
     */
    private Map<ViewProperty, BaseAnimStyle> allStyles = new ArrayMap<>();
    /**
     * Pending then steps in FIFO order; onFrameUpdate takes the head after a transition ends, and
     * transition drops them all.
     */
    private List<ThenAnimItem> thenQueue = new ArrayList<>();
    /**
     * Styles of the current transition: prepare fills it, removeEndedProperties takes ended ones
     * out, and an empty map means the transition is over.
     */
    private Map<ViewProperty, BaseAnimStyle> runningStyles = new ArrayMap<>();
    /**
     * Used by prepare when the merged config has no ease; its duration is 300 ms.
     */
    private EaseManager.EaseStyle defaultEase = new EaseManager.InterpolateEaseStyle(-1).setDuration(300L);
    /**
     * Registered in tryBegin and removed in endState and clean, so only a view detached mid-run is
     * cancelled.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {

        }
        @Override
        public void onViewDetachedFromWindow(View v) {
            cancel();
        }
    };
    /**
     * Zero means the run has not begun. tryBegin sets it on the first frame, and start and
     * stopAnimator reset it.
     */
    private long startTime;
    /**
     * Set in runTransition before the size wait and cleared only by stopAnimator; isRunning
     * reports it.
     */
    private boolean running;

    /**
     * Filled while runningStyles is iterated and drained afterwards, so the map is never changed
     * during the loop.
     */
    private List<ViewProperty> endedProperties = new ArrayList<>();
    /**
     * Gathered from the configs of the running styles at each frame; the set keeps a listener
     * shared by several configs from being called twice per event.
     */
    private Set<TransitionListener> transitionListeners = new HashSet<>();

    protected AnimState mFrom = new AnimState(TAG_FROM);
    protected AnimState mTo = new AnimState(TAG_TO);

    public StateStyle(View target) {
        animator = new TimeAnimator();
        animator.setTimeListener(timeListener);
        targetRef = new WeakReference<>(target);
    }

    /**
     * Searches configs backwards so the last config bound to this property wins; for example, with
     * [a(X), b(X)] it picks b. The match is merged onto mTo's own config for the property, and
     * when nothing matches, null is passed to combine.
     */
    private AnimConfig getPropertyConfig(ViewProperty property, AnimConfig... configs) {
        AnimConfig propertyConfig = null;
        for (int i = configs.length - 1; i >= 0; i--) {
            AnimConfig cfg = configs[i];
            if (cfg.relatedProperty == property) {
                propertyConfig = cfg;
                break;
            }
        }
        return AnimConfig.combine(mTo.getConfig(property), propertyConfig);
    }

    /**
     * Int properties are read and written as ints, others as floats. With isDelta the state value
     * is added to the view's current value, so a value of 10 on a view at 50 sets 60.
     */
    private void setPropertyValue(View target, AnimState state, ViewProperty property, int flags, boolean isDelta) {
        if (property instanceof IIntValueProperty) {
            IIntValueProperty intProperty = (IIntValueProperty) property;
            int value = state.getInt(property, flags);
            if (isDelta) {
                value += intProperty.getIntValue(target);
            }
            intProperty.setIntValue(target, value);
        } else {
            float value = state.get(target, property, flags);
            if (isDelta) {
                value += property.getValue(target);
            }
            property.setValue(target, value);
        }
    }

    // will change target states
    private void applyState(AnimState state, int flags) {
        applyStateValues(state, flags, false);
    }

    /**
     * Disabled properties are always skipped; with stopAnim, delta properties are skipped too, so
     * only absolute values get written.
     */
    private void applyStateValues(final AnimState state, final int flags, boolean stopAnim) {
        View target = getTarget();
        if (state == null || target == null) {
            return;
        }
        for (ViewProperty property : state.keySet(flags)) {
            if (!state.isEnabled(property, flags)) {
                continue;
            }
            boolean isDelta = state.hasFlags(property, AnimState.FLAG_DELTA);
            if (isDelta && stopAnim) {
                continue;
            }
            setPropertyValue(target, state, property, flags, isDelta);
        }
    }

    /**
     * A null from keeps mFrom and calls removeNormalProperties on it instead of replacing it; mTo
     * then takes to plus append, and alignState adds the from values that the to state needs.
     */
    private void setFromAndTo(AnimState from, AnimState to, AnimState append) {
        if (from == null) {
            mFrom.removeNormalProperties();
        } else {
            mFrom.set(from);
        }
        mTo.set(to);
        mTo.append(append);
        alignState();
    }

    /**
     * Returns at once on a null to or a vanished target. The steps in the Runnable must stay in
     * order: the states must be set before prepare reads them, and prepare must compose the styles
     * before start checks composedStyle.
     */
    private void runTransition(final AnimState from, final AnimState to, final AnimState append, final AnimConfig... configs) {
        if (to == null || getTarget() == null) return;
        running = true;
        if (getTarget().getVisibility() == View.GONE) {
            getTarget().setVisibility(View.INVISIBLE); // set to INVISIBLE to get valid width and height
        }
        CommonUtils.runForSize(getTarget(), new Runnable() {
            @Override
            public void run() {
                setFromAndTo(from, to, append);
                prepare(configs);
                start();
            }
        });
    }

    private <T> void logChange(ViewProperty property, T fromValue, T toValue, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(property.getName())
                .append(", fromValue = ").append(fromValue)
                .append(", toValue = ").append(toValue);
        sb.append(msg == null ? "" : (", " + msg));
        Log.d(TAG, sb.toString());
    }

    /**
     * Chooses int or float setup by whether the property is an IIntValueProperty; false means the
     * property is left out of this transition.
     */
    private boolean setupStyle(View target, ViewProperty property, BaseAnimStyle style) {
        if (property instanceof IIntValueProperty) {
            return setupIntStyle(property, style);
        } else {
            return setupFloatStyle(target, property, style);
        }
    }

    /**
     * Integer.MAX_VALUE from getInt counts as no value and drops the property. For a delta, to
     * becomes from plus to; for example, from 100 with delta 20 animates to 120. Equal values are
     * dropped as having nothing to animate.
     */
    private boolean setupIntStyle(ViewProperty property, BaseAnimStyle style) {
        int fromValue = mFrom.getInt(property);
        int toValue = mTo.getInt(property);
        if (fromValue == Integer.MAX_VALUE || toValue == Integer.MAX_VALUE) {
            logChange(property, fromValue, toValue, "invalie value");
            return false;
        }
        final boolean isDelta = mTo.hasFlags(property, AnimState.FLAG_DELTA);
        if (isDelta) {
            toValue += fromValue;
        }
        if (fromValue == toValue) {
            logChange(property, fromValue, toValue, "same value");
            return false;
        }
        logChange(property, fromValue, toValue, null);

        style.setIntValues(fromValue, toValue);
        return true;
    }

    /**
     * time is milliseconds since the begin frame. Nothing ends before the style's delay. After the
     * delay, a style that is not running ends at once. A running style with an interpolate ease
     * ends when time exceeds duration plus delay; for example, with delay 100 and duration 300 it
     * ends at the first frame past 400. A running style with any other ease is never ended here.
     */
    private boolean checkPropertyEnd(ViewProperty property, BaseAnimStyle style, long time) {
        boolean pastDelay = time > style.getConfig().delay;
        boolean ended = false;
        if (pastDelay) {
            ended = true;
            if (style.isRunning()) {
                boolean checkTime = true;
                if (style.getConfig().ease instanceof EaseManager.InterpolateEaseStyle) {
                    EaseManager.InterpolateEaseStyle ease = (EaseManager.InterpolateEaseStyle) style.getConfig().ease;
                    checkTime = time <= ease.duration + style.getConfig().delay;
                }
                ended = !checkTime;
            }
        }
        if (ended) {
            style.end();
            endedProperties.add(property);
        }
        return ended;
    }

    /**
     * Same rules as setupIntStyle, with Float.MAX_VALUE as the no-value mark and float values read
     * through the target.
     */
    private boolean setupFloatStyle(View target, ViewProperty property, BaseAnimStyle style) {
        float fromValue = mFrom.get(target, property);
        float toValue = mTo.get(target, property);
        if (fromValue == Float.MAX_VALUE || toValue == Float.MAX_VALUE) {
            logChange(property, fromValue, toValue, "invalie value");
            return false;
        }
        final boolean isDelta = mTo.hasFlags(property, AnimState.FLAG_DELTA);
        if (isDelta) {
            toValue += fromValue;
        }
        if (fromValue == toValue) {
            logChange(property, fromValue, toValue, "same value");
            return false;
        }
        logChange(property, fromValue, toValue, null);

        style.setValues(fromValue, toValue);
        return true;
    }

    /**
     * Copies runningStyles in map order into the array that StyleComposer wraps.
     */
    private IAnimStyle[] getActiveStyles() {
        IAnimStyle[] styles = new IAnimStyle[runningStyles.size()];
        int index = 0;
        for (BaseAnimStyle style : runningStyles.values()) {
            styles[index] = style;
            index++;
        }
        return styles;
    }

    /**
     * The begin frame only starts the styles and returns. Later frames measure time from
     * startTime, check each style's end and give every listener the property's current value and
     * ended flag. Listeners are collected at the start of each frame and cleared at its end.
     */
    private void onFrameUpdate() {
        collectListeners();

        if (tryBegin()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - startTime;

        for (Map.Entry<ViewProperty, BaseAnimStyle> entry : runningStyles.entrySet()) {
            ViewProperty property = entry.getKey();
            BaseAnimStyle style = entry.getValue();
            boolean ended = checkPropertyEnd(property, style, deltaTime);
            if (ended) {
                Log.d(TAG, mTo.getTag() + ", property " + property.getName() + " end");
            }
            for (TransitionListener listener : transitionListeners) {
                listener.onUpdate(mTo.getTag(), property, style.getCurrentValue(), ended);
            }
        }

        removeEndedProperties();

        // Once all styles have ended, the end state becomes mFrom. The queued head then runs with
        // a null from, its fromState passed as to and its toState as append.
        if (runningStyles.isEmpty()) {
            endState(false);

            if (!thenQueue.isEmpty()) {
                ThenAnimItem item = thenQueue.remove(0);
                if (item != null) {
                    runTransition(null, item.fromState, item.toState, item.configs);
                }
            }
        }
        transitionListeners.clear();
    }

    /**
     * Acts only while startTime is zero. It writes mFrom to the view, sends onBegin (with the
     * running map to listeners whose lowest flag bit is set), starts the styles and watches for
     * detach. With nothing composed it stops the animator instead. It returns true on this frame,
     * so no progress is computed for it.
     */
    private boolean tryBegin() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            applyState(mFrom, 0);
            if (composedStyle != null) {
                for (TransitionListener listener : transitionListeners) {
                    if ((listener.flags & 1L) != 0) {
                        listener.onBegin(mTo.getTag(), runningStyles);
                    } else {
                        listener.onBegin(mTo.getTag());
                    }
                }
                // Styles still running from an earlier transition go on; only the others start.
                for (BaseAnimStyle style : runningStyles.values()) {
                    if (!style.isRunning()) {
                        style.start();
                    }
                }
                View target = targetRef.get();
                if (target != null) {
                    target.addOnAttachStateChangeListener(attachListener);
                }
            } else {
                stopAnimator();
            }
            return true;
        }
        return false;
    }

    private void stopAnimator() {
        running = false;
        animator.end();
        startTime = 0; //Reset the startTime of animator
    }

    /**
     * Reads the listeners from each running style's config; it must run before tryBegin so the
     * listeners get onBegin on the first frame.
     */
    private void collectListeners() {
        for (BaseAnimStyle style : runningStyles.values()) {
            for (TransitionListener listener : style.getConfig().listeners) {
                transitionListeners.add(listener);
            }
        }
    }

    /**
     * Each ended property is taken out of runningStyles and its style cleared; the list is emptied
     * for the next frame.
     */
    private void removeEndedProperties() {
        for (ViewProperty property : endedProperties) {
            BaseAnimStyle style = runningStyles.remove(property);
            style.clear();
        }
        endedProperties.clear();
    }

    /**
     * A specific property in mTo needs a matching specific property in mFrom; if none is found,
     * only a warning is logged. Any other property missing from mFrom gets the view's current
     * value as its from value, so a transition without an explicit from starts where the view is.
     */
    private void alignState() {
        for (ViewProperty property : mTo.keySet(1)) {
            final boolean isSpecific = property instanceof ISpecificProperty;
            if (isSpecific) {
                boolean hasSame = false;
                for (ViewProperty fromProperty : mFrom.keySet(1)) {
                    if (fromProperty instanceof ISpecificProperty) {
                        ISpecificProperty fromSpecific = (ISpecificProperty) fromProperty;
                        if (fromSpecific.isSame(property)) {
                            hasSame = true;
                            break;
                        }
                    }
                }
                if (!hasSame) {
                    Log.w(TAG, "alignState, no matched property for " + property.getName() +
                            ", from " + mFrom + " to " + mTo);
                }
            } else if (!mFrom.contains(property)) {
                View target = getTarget();
                if (property instanceof IIntValueProperty) {
                    IIntValueProperty intProperty = (IIntValueProperty) property;
                    mFrom.add(property, intProperty.getIntValue(target), new long[0]);
                } else {
                    mFrom.add(property, property.getValue(target));
                }
            }
        }
    }

    /**
     * First cancels running styles for mTo's properties so they can be replaced. The global delay
     * moves to the animator's start delay and each style keeps only the rest; for example, a
     * merged delay of 250 with a global delay of 100 gives the style 150. Styles whose setup fails
     * are neither cached nor run; if none remain, the animator is stopped.
     */
    private void prepare(AnimConfig... oneTimeConfigs) {
        Log.d(TAG, "prepare, from " + mFrom + ", to " + mTo + ", oneTimeConfigs.length = " + oneTimeConfigs.length
                + ", target = " + getTarget());

        cancel(mTo.keySet(1).toArray(new ViewProperty[0]));
        View target = getTarget();
        final AnimConfig globalConfig = mTo.getGlobalConfig();
        for (ViewProperty property : mTo.keySet(1)) {
            BaseAnimStyle style = allStyles.get(property);
            if (style == null) {
                style = StyleFactory.createAnimStyle(target, property);
            }
            AnimConfig combined = AnimConfig.combine(combineConfigs(oneTimeConfigs),
                    getPropertyConfig(property, oneTimeConfigs));
            // process delay for property, and remove global delay
            combined.delay -= globalConfig.delay;
            Log.d(TAG, "prepare, property = " + property.getName()
                    + ", global delay = " + globalConfig.delay + ", config = " + combined);

            if (combined.ease == null) {
                combined.ease = defaultEase;
            }
            style.setConfig(combined);
            style.enable(mTo.isEnabled(property, 1));

            if (!setupStyle(target, property, style)) {
                Log.d(TAG, "prepare, abandon " + property.getName() + " for setValue failed");
                continue;
            }
            allStyles.put(property, style);
            runningStyles.put(property, style);
        }
        if (!runningStyles.isEmpty()) {
            // One proxy forwards cancel and end to every running style at once.
            composedStyle = StyleComposer.compose(IAnimStyle.class, getActiveStyles());
            animator.setStartDelay(globalConfig.delay);
        } else {
            stopAnimator();
        }
    }

    /**
     * Only configs not bound to a property are used, merged left to right; the result is merged
     * onto mTo's global config.
     */
    private AnimConfig combineConfigs(AnimConfig... configs) {
        AnimConfig config = null;
        for (AnimConfig cfg : configs) {
            if (cfg.relatedProperty == null) {
                if (config == null) {
                    config = cfg;
                } else {
                    config = AnimConfig.combine(config, cfg);
                }
            }
        }
        return AnimConfig.combine(mTo.getGlobalConfig(), config);
    }

    /**
     * toTag is read first because mTo is cleared before the listeners are told. A cancel skips
     * writing the end values, so the view stays where it stopped. In both cases mTo becomes mFrom,
     * listeners get onComplete and the detach listener is removed.
     */
    private void endState(boolean cancel) {
        Object toTag = mTo.getTag();
        Log.d(TAG, "" + toTag + " end");
        stopAnimator();
        composedStyle = null;
        runningStyles.clear();
        if (!cancel) {
            applyState(mTo, AnimState.TYPE_END);
        }
        mFrom.set(mTo);
        mTo.clear(TAG_TO);
        for (TransitionListener listener : transitionListeners) {
            listener.onComplete(toTag);
        }
        transitionListeners.clear();
        View target = targetRef.get();
        if (target != null) {
            target.removeOnAttachStateChangeListener(attachListener);
        }
    }

    /**
     * Does nothing unless a run is composed; the proxy cancels every style, then the state ends
     * without the end values being applied.
     */
    public void cancel() {
        if (composedStyle != null) {
            composedStyle.cancel();
            endState(true);
        }
    }

    /**
     * Drops the given properties from the current run without ending the transition or informing
     * listeners.
     */
    public void cancel(ViewProperty... properties) {
        for (ViewProperty property : properties) {
            BaseAnimStyle style = runningStyles.remove(property);
            if (style != null) {
                style.cancel();
            }
        }
    }

    /**
     * Full reset: it also releases the target, so later transitions find no view and do nothing.
     */
    public void clean() {
        stopAnimator();
        if (composedStyle != null) {
            composedStyle.end();
            composedStyle = null;
        }

        runningStyles.clear();
        transitionListeners.clear();

        allStyles.clear();

        View target = targetRef.get();
        if (target != null) {
            target.removeOnAttachStateChangeListener(attachListener);
            targetRef.clear();
        }
        clearThenQueue();
        mFrom.clear(TAG_FROM);
        mTo.clear(TAG_TO);
    }

    public void clearThenQueue() {
        thenQueue.clear();
    }

    /**
     * Ends every style through the proxy and applies the to state's end values.
     */
    public void end() {
        if (composedStyle != null) {
            composedStyle.end();
            endState(false);
        }
    }

    public EaseManager.EaseStyle getDefaultEase() {
        return defaultEase;
    }

    public AnimState getFrom() {
        return mFrom;
    }

    public View getTarget() {
        return targetRef.get();
    }

    /**
     * True when no style is running, including when the map is empty.
     */
    public boolean isEnd() {
        if (!runningStyles.isEmpty()) {
            for (BaseAnimStyle style : runningStyles.values()) {
                if (style.isRunning()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A property counts as ended when it has no running style or its style has stopped.
     */
    public boolean[] isEnd(ViewProperty... properties) {
        boolean[] results = new boolean[properties.length];
        for (int i = 0; i < properties.length; i++) {
            BaseAnimStyle style = runningStyles.get(properties[i]);
            results[i] = style == null || !style.isRunning();
        }
        return results;
    }

    public boolean isRunning() {
        return running;
    }

    public StateStyle setDefaultEase(EaseManager.EaseStyle defaultEase) {
        this.defaultEase = defaultEase;
        return this;
    }

    public StateStyle setTo(final AnimState to) {
        return setTo(to, null);
    }

    /**
     * Jumps to a state without animating. Running styles for its properties are given the absolute
     * new value, if the property is not a delta, and are ended. Once the size is known, the flag-1
     * values are written (without deltas if styles were running), then the TYPE_END values, and
     * the state becomes mFrom.
     */
    public StateStyle setTo(final AnimState to, AnimState append) {
        final AnimState newState = new AnimState(to);
        newState.append(append);
        final boolean hadStyles = !runningStyles.isEmpty();
        if (hadStyles) {
            for (ViewProperty property : newState.keySet(1)) {
                BaseAnimStyle style = runningStyles.get(property);
                if (style != null) {
                    if (!newState.hasFlags(property, AnimState.FLAG_DELTA)) {
                        if (property instanceof IIntValueProperty) {
                            style.setIntValues(newState.getInt(property));
                        } else {
                            style.setValues(newState.get(getTarget(), property));
                        }
                    }
                    style.end();
                }
            }
        }
        CommonUtils.runForSize(getTarget(), new Runnable() {
            @Override
            public void run() {
                applyStateValues(newState, 1, hadStyles);
                applyState(newState, AnimState.TYPE_END);
                mFrom.set(newState);
            }
        });
        return this;
    }

    /**
     * The animator is started only here, so prepare must have run first.
     */
    public void start() {
        // Only starts when prepare has composed styles. startTime is reset so that a transition
        // started while another runs also begins through tryBegin.
        if (composedStyle != null) {
            startTime = 0;
            animator.start();
        }
    }

    /**
     * Steps with a null from are silently dropped.
     */
    public StateStyle then(AnimState from, AnimState to, AnimConfig... configs) {
        if (from != null) {
            thenQueue.add(new ThenAnimItem(from, to, configs));
        }
        return this;
    }

    /**
     * Drops queued steps first, so only steps added afterwards by then follow this transition.
     */
    public StateStyle transition(AnimState from, AnimState to, AnimState append, AnimConfig... configs) {
        clearThenQueue();
        runTransition(from, to, append, configs);
        return this;
    }

    /**
     * Holds one queued then step until onFrameUpdate runs it.
     */
    private static class ThenAnimItem {
        AnimState fromState;
        AnimState toState;
        AnimConfig[] configs;

        ThenAnimItem(AnimState from, AnimState to, AnimConfig... cfgs) {
            fromState = from;
            toState = to;
            configs = cfgs;
        }
    }

}
