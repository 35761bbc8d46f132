/*
 * Serves as a view's foreground so other code can hook its drawing and hear about pressed-state
 * changes. setAndGet installs it once per view, keeps the previous foreground as the original
 * drawable and returns the existing instance on later calls. When a draw delegate is set, drawing
 * goes to the delegate, which then has to draw the original foreground itself. Otherwise the
 * original is drawn directly. Each state change is broadcast on ListenerBus to
 * IStateChangeListener listeners registered under this drawable.
 */
package miui.animation.base;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import miui.animation.listener.IListenerNotifier;
import miui.animation.listener.ListenerBus;

public class StateMonitorDrawable extends StateListDrawable {
    public interface IDrawDelegate {
        void draw(Canvas canvas, StateMonitorDrawable drawable);
    }

    public interface IStateChangeListener {
        void onPressStateChange(boolean pressed);
    }

    private IDrawDelegate drawDelegate;
    private Drawable oriDrawable;

    /**
     * True if any entry is the pressed state. An empty array returns false.
     */
    private boolean hasPressedState(int[] stateSet) {
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the view's foreground is anything other than this class, including when
     * there is no foreground.
     */
    public static StateMonitorDrawable get(View view) {
        Drawable drawable = view.getForeground();
        return drawable instanceof StateMonitorDrawable ? (StateMonitorDrawable) drawable : null;
    }

    public static StateMonitorDrawable setAndGet(View view) {
        StateMonitorDrawable monitorDrawable = get(view);
        if (monitorDrawable == null) {
            monitorDrawable = new StateMonitorDrawable();
            monitorDrawable.setOriDrawable(view.getForeground());
            view.setForeground(monitorDrawable);
        }
        return monitorDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        // The inherited state list is drawn first, then the delegate or the original on top.
        super.draw(canvas);
        if (drawDelegate != null) {
            drawDelegate.draw(canvas, this);
        } else if (oriDrawable != null) {
            oriDrawable.draw(canvas);
        }
    }

    public Drawable getOriDrawable() {
        return oriDrawable;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        final boolean pressed = hasPressedState(stateSet);
        // Listeners hear every state change, whether or not the pressed flag actually changed.
        ListenerBus.notifyListeners(this, IStateChangeListener.class, new IListenerNotifier<IStateChangeListener>() {
            @Override
            public void doNotify(IStateChangeListener listener) {
                listener.onPressStateChange(pressed);
            }
        });
        return super.onStateChange(stateSet);
    }

    public void setDrawDelegate(IDrawDelegate drawDelegate) {
        this.drawDelegate = drawDelegate;
    }

    public void setOriDrawable(Drawable oriDrawable) {
        this.oriDrawable = oriDrawable;
    }
}
