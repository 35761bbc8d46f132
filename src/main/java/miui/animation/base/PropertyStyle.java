/*
 * Animates one view property with an ObjectAnimator whose default duration is 300 ms, built on the
 * shared value-animator implementation.
 */
package miui.animation.base;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

import miui.animation.property.ViewProperty;

public class PropertyStyle extends BaseAnimStyle<ValueAnimator> {
    private static final int DURATION = 300;
    private ViewProperty property;

    public PropertyStyle(ViewProperty property) {
        this.property = property;
    }

    @Override
    protected BaseAnimImpl<ValueAnimator> createAnimImpl() {
        return new ValueAnimatorImpl().setAnimCreator(new ICreator<ValueAnimator>() {
            @Override
            public ValueAnimator create() {
                ObjectAnimator anim = new ObjectAnimator();
                // An eased config in setConfig replaces it.
                anim.setDuration(DURATION);
                // The property is read here, when the animator is first built, because
                // createAnimImpl runs inside the base constructor before this.property is
                // assigned.
                anim.setProperty(property);
                return anim;
            }
        });
    }

    public ViewProperty getProperty() {
        return property;
    }
}
