/*
 * Animates a foreground color over a view with a ValueAnimator that uses an ARGB evaluator. For an
 * ImageView, each update sets a color filter and a background tint. For other views, onStart wraps
 * the foreground in a StateMonitorDrawable with this style as its draw delegate. Each update then
 * invalidates that foreground so that draw paints the current color.
 */
package miui.animation.base;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import miui.animation.property.ViewPropertyExt;
import miui.animation.utils.CommonUtils;

public class ForegroundColorStyle extends BaseAnimStyle<ValueAnimator> implements StateMonitorDrawable.IDrawDelegate {
    private int foregroundColor;
    private RectF tempRect = new RectF();
    private int tintMethod = 0;

    @Override
    protected BaseAnimImpl<ValueAnimator> createAnimImpl() {
        return new ValueAnimatorImpl().setAnimCreator(new ICreator<ValueAnimator>() {
            @Override
            public ValueAnimator create() {
                return new ValueAnimator();
            }
        });
    }

    @Override
    protected void doSetConfig(AnimConfig config) {
        super.doSetConfig(config);
        if (config != null) {
            tintMethod = config.tintMethod;
        }
    }

    @Override
    protected void doSetIntValues(int... intValues) {
        ValueAnimator anim = mImpl.getAnim();
        // With at least two values, the first becomes the current color, so draw has a color
        // before the first update. The values go straight to the animator instead of through the
        // base hook.
        if (intValues.length > 1) {
            foregroundColor = intValues[0];
        }
        anim.setIntValues(intValues);
        anim.setEvaluator(CommonUtils.sArgbEvaluator);
    }

    @Override
    public void draw(Canvas canvas, StateMonitorDrawable drawable) {
        // Nothing is drawn while disabled or while the color is fully transparent.
        if (isEnabled() && Color.alpha(foregroundColor) != 0) {
            View target = getTarget();
            // With tintMethod 0, the view is drawn into an offscreen layer, so the SRC_ATOP fill
            // below colors only the pixels the view drew. Otherwise the fill colors whatever is
            // already on the canvas within the view's bounds.
            boolean useDstIn = tintMethod == 0;
            if (useDstIn) {
                tempRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.saveLayer(tempRect, null);
                canvas.drawColor(Color.TRANSPARENT);
                // The original foreground is swapped in while the view draws itself, because
                // drawing with this drawable still installed would call back into this method.
                target.setForeground(drawable.getOriDrawable());
                target.draw(canvas);
                target.setForeground(drawable);
            }
            canvas.save();
            canvas.clipRect(0, 0, target.getWidth(), target.getHeight());
            canvas.drawColor(foregroundColor, PorterDuff.Mode.SRC_ATOP);
            canvas.restore();
            // Pops the layer saved above, after the inner save has been restored.
            if (useDstIn) {
                canvas.restore();
            }
        }
    }

    @Override
    protected void onStart() {
        View target = getTarget();
        if (!(target instanceof ImageView)) {
            StateMonitorDrawable.setAndGet(target).setDrawDelegate(this);
        }
    }

    @Override
    protected void onUpdate() {
        foregroundColor = getCurrentIntValue();
        ViewPropertyExt.FOREGROUND.setIntValue(getTarget(), foregroundColor);
        View target = getTarget();
        if (target instanceof ImageView) {
            ImageView img = (ImageView) target;
            img.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
            img.setBackgroundTintList(ColorStateList.valueOf(foregroundColor));
            img.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        } else {
            target.getForeground().invalidateSelf();
        }
    }
}
