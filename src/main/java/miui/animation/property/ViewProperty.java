/*
 * Fixes the target type of FloatProperty to View, so that styles and AnimState can handle any view
 * property alike.
 */
package miui.animation.property;

import android.view.View;

/**
 * A float property of a view; library callers subclass it.
 */
public abstract class ViewProperty extends FloatProperty<View> {

    public ViewProperty(String name) {
        super(name);
    }
}
