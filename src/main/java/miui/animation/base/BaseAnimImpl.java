/*
 * Holds the target view and the lazily built animator shared by animation implementations. getAnim
 * builds the animator through the creator given to setAnimCreator, which must be called first, and
 * then runs the subclass's initAnim. While disabled, getTarget returns a placeholder view made
 * from the real target's context, so animations run without touching the real view.
 */
package miui.animation.base;

import android.view.View;

import miui.animation.property.FloatProperty;

public abstract class BaseAnimImpl<K> implements IAnimStyle {
    private ICreator<K> animCreator;
    private boolean enabled = true;
    protected K mAnim;
    private View realTarget;
    private View dummyTarget; //用于状态禁用

    /**
     * The property list is ignored and the whole animation is cancelled.
     */
    @Override
    public void cancel(FloatProperty... properties) {
        cancel();
    }

    @Override
    public void enable(boolean enable) {
        enabled = enable;
    }

    public K getAnim() {
        // Creation happens on first use, so initAnim runs once per instance.
        if (mAnim == null) {
            mAnim = animCreator.create();
            initAnim();
        }
        return mAnim;
    }

    @Override
    public final AnimConfig getConfig() {
        return null;
    }

    public final View getRealTarget() {
        return realTarget;
    }

    @Override
    public final View getTarget() {
        if (enabled) {
            return realTarget;
        }
        // The placeholder is made once and reused; with no real target it stays null.
        if (dummyTarget == null && realTarget != null) {
            dummyTarget = new View(realTarget.getContext());
        }
        return dummyTarget;
    }

    @Override
    public int getTargetIntValue() {
        return 0;
    }

    @Override
    public final float getTargetValue() {
        return 0;
    }

    protected abstract void initAnim();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public BaseAnimImpl<K> setAnimCreator(ICreator<K> creator) {
        animCreator = creator;
        return this;
    }

    @Override
    public final void setTarget(View view) {
        // Switching to a different view while running ends the current animation first, so it does
        // not keep running against the old view.
        if (realTarget != null && realTarget != view && isRunning()) {
            end();
        }
        realTarget = view;
    }
}
