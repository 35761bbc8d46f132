/*
 * Adapts a ValueAnimator to the animation style contract. The animator is built lazily by the base
 * class, and initAnim attaches one update listener. That listener broadcasts each frame on
 * ListenerBus to IAnimUpdateListener listeners registered under this object. Current-value
 * readings return MAX_VALUE when the animated value is not of the requested type, so callers can
 * tell float animations from int ones. setConfig applies the start delay and, for an interpolating
 * ease, its interpolator and duration.
 */
package miui.animation.base;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import miui.animation.listener.IListenerNotifier;
import miui.animation.listener.ListenerBus;
import miui.animation.utils.EaseManager;

public class ValueAnimatorImpl extends BaseAnimImpl<ValueAnimator> implements IAnimStyle {

    private IListenerNotifier<IAnimUpdateListener> updateNotifier = new IListenerNotifier<IAnimUpdateListener>() {
        public void dispatchUpdate(IAnimUpdateListener listener) {
            listener.onUpdate(ValueAnimatorImpl.this);
        }

        @Override
        public void doNotify(IAnimUpdateListener listener) {
            dispatchUpdate(listener);
        }
    };

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animation) {
            ListenerBus.notifyListeners(ValueAnimatorImpl.this, IAnimUpdateListener.class, updateNotifier);
        }
    };

    private void applyEase(EaseManager.InterpolateEaseStyle ease) {
        TimeInterpolator interpolator = EaseManager.getInterpolator(ease);
        if (interpolator != null) {
            getAnim().setInterpolator(interpolator);
        }
        // The ease's duration is applied even when no interpolator is found for it.
        getAnim().setDuration(ease.duration);
    }

    @Override
    public void cancel() {
        getAnim().cancel();
    }

    @Override
    public void end() {
        getAnim().end();
    }

    @Override
    public int getCurrentIntValue() {
        Object value = getAnim().getAnimatedValue();
        // Any value that is not an Integer yields the sentinel Integer.MAX_VALUE.
        return value instanceof Integer ? (Integer) value : Integer.MAX_VALUE;
    }

    @Override
    public float getCurrentValue() {
        Object value = getAnim().getAnimatedValue();
        return value instanceof Float ? (Float) value : Float.MAX_VALUE;
    }

    @Override
    protected void initAnim() {
        getAnim().addUpdateListener(updateListener);
    }

    @Override
    public boolean isRunning() {
        return getAnim().isRunning();
    }

    @Override
    public void setConfig(AnimConfig config) {
        if (config != null) {
            getAnim().setStartDelay(config.delay);
            if (config.ease instanceof EaseManager.InterpolateEaseStyle) {
                applyEase((EaseManager.InterpolateEaseStyle) config.ease);
            }
        }
    }

    @Override
    public void setIntValues(int... intValues) {
        getAnim().setIntValues(intValues);
    }

    @Override
    public void setValues(float... values) {
        getAnim().setFloatValues(values);
    }

    @Override
    public void start() {
        // getTarget returns the placeholder view while disabled, so the animator writes to that
        // view instead of the real one.
        getAnim().setTarget(getTarget());
        getAnim().start();
    }
}
