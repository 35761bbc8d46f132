/*
 * Drives one animation through an implementation that the subclass supplies from createAnimImpl.
 * It keeps its own copies of the config and value arrays before passing them on through the
 * overridable doSet hooks. start waits for CommonUtils.runForSize on the real target. It then
 * marks the style running, calls onStart, watches for the view leaving its window and registers an
 * update listener on ListenerBus under the implementation before starting it. Each update calls
 * onUpdate and stops the style once the current value equals the target. end, cancel, the update
 * listener and a window detach all lead to stopInternal, which undoes the start steps.
 */
package miui.animation.base;

import android.view.View;

import miui.animation.listener.ListenerBus;
import miui.animation.property.FloatProperty;
import miui.animation.utils.CommonUtils;

public abstract class BaseAnimStyle<K> implements IAnimStyle {
    private AnimConfig config;
    private float[] floatValues;
    private int[] intValues;
    protected BaseAnimImpl<K> mImpl;
    private Runnable startRunnable;
    private boolean running;
    private IAnimUpdateListener updateListener;

    /**
     * Detaching the target from its window ends the animation, so listeners are not left
     * registered for a view that is gone.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {

        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            end();
        }
    };

    private void stopInternal() {
        // The running flag means a detach, an end and a final update can all arrive, but onEnd and
        // the listener removals happen only once per start.
        if (running) {
            running = false;
            onEnd();
            mImpl.getRealTarget().removeOnAttachStateChangeListener(attachListener);
            ListenerBus.removeListener(mImpl, IAnimUpdateListener.class, updateListener);
        }
    }

    public BaseAnimStyle() {
        startRunnable = new Runnable() {
            @Override
            public void run() {
                running = true;
                onStart();
                mImpl.getRealTarget().addOnAttachStateChangeListener(attachListener);
                ListenerBus.addListener(mImpl, IAnimUpdateListener.class, updateListener);
                mImpl.start();
            }
        };
        // createAnimImpl runs inside this constructor, before any subclass constructor body, so
        // subclass fields are not yet assigned when it is called.
        mImpl = createAnimImpl();
        updateListener = getBaseListener();
    }

    @Override
    public void cancel() {
        mImpl.cancel();
        stopInternal();
    }

    @Override
    public void cancel(FloatProperty... properties) {
        mImpl.cancel(properties);
        // Cancelling only some properties keeps the style running while the implementation still
        // runs.
        if (!mImpl.isRunning()) {
            stopInternal();
        }
    }

    /**
     * Only the copies kept here are dropped; settings already passed to the implementation remain.
     */
    public void clear() {
        config = null;
        floatValues = null;
        intValues = null;
    }

    protected abstract BaseAnimImpl<K> createAnimImpl();

    protected void doSetConfig(AnimConfig config) {
        mImpl.setConfig(config);
    }

    protected void doSetIntValues(int... intValues) {
        mImpl.setIntValues(intValues);
    }

    protected void doSetValues(float... values) {
        mImpl.setValues(values);
    }

    @Override
    public void enable(boolean enable) {
        mImpl.enable(enable);
    }

    @Override
    public void end() {
        mImpl.end();
        stopInternal();
    }

    protected IAnimUpdateListener getBaseListener() {
        return new IAnimUpdateListener() {
            @Override
            public void onUpdate(IAnimStyle style) {
                // Example: after setValues(0f, 1f), the float branch is used and the style stops
                // when the animated value equals 1. When the current float reading is
                // Float.MAX_VALUE, as in an int animation, the int values are compared instead.
                BaseAnimStyle.this.onUpdate();
                // just handle end state
                boolean end = getCurrentValue() != Float.MAX_VALUE
                        ? getCurrentValue() == getTargetValue()
                        : getCurrentIntValue() == getTargetIntValue();
                if (end) {
                    stopInternal();
                }
            }
        };
    }

    @Override
    public AnimConfig getConfig() {
        return config;
    }

    @Override
    public int getCurrentIntValue() {
        return mImpl.getCurrentIntValue();
    }

    @Override
    public float getCurrentValue() {
        return mImpl.getCurrentValue();
    }

    @Override
    public View getTarget() {
        return mImpl.getTarget();
    }

    @Override
    public int getTargetIntValue() {
        // Integer.MAX_VALUE marks that no int values were set.
        if (intValues == null) {
            return Integer.MAX_VALUE;
        }
        // The last value is the target, so (a, b, c) targets c. An empty array throws.
        return intValues[intValues.length - 1];
    }

    @Override
    public float getTargetValue() {
        if (floatValues == null) {
            return Float.MAX_VALUE;
        }
        return floatValues[floatValues.length - 1];
    }

    @Override
    public boolean isEnabled() {
        return mImpl.isEnabled();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    protected void onEnd() {

    }

    protected void onStart() {

    }

    protected void onUpdate() {

    }

    @Override
    public final void setConfig(AnimConfig config) {
        // Each final setter stores the value before calling its hook. getConfig and the
        // target-value getters therefore reflect it even when a subclass overrides the hook
        // without calling super.
        this.config = config;
        doSetConfig(config);
    }

    @Override
    public final void setIntValues(int... intValues) {
        this.intValues = intValues;
        doSetIntValues(intValues);
    }

    @Override
    public void setTarget(View view) {
        mImpl.setTarget(view);
    }

    @Override
    public final void setValues(float... values) {
        floatValues = values;
        doSetValues(values);
    }

    @Override
    public void start() {
        CommonUtils.runForSize(mImpl.getRealTarget(), startRunnable);
    }
}
