/*
 * Animates the font weight of a TextView as a float property. Writes rebuild the typeface from the
 * current one with the new weight, and reads take the weight of the current typeface.
 */
package miui.animation.font;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import miui.animation.property.ViewProperty;

/**
 * The font weight of a TextView (1 to 1000).
 */
public class FontWeightProperty extends ViewProperty {

    public FontWeightProperty() {
        super("fontWeight");
    }

    private static Typeface typeface(View view) {
        Typeface typeface = ((TextView) view).getTypeface();
        // A TextView with no typeface set reads as Typeface.DEFAULT. This keeps both getValue and
        // setValue working before any typeface is set.
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    /**
     * Keeps the family and style of the current typeface.
     */
    @Override
    public void setValue(View view, float value) {
        Typeface current = typeface(view);
        ((TextView) view).setTypeface(Typeface.create(current, (int) value, current.isItalic()));
    }

    @Override
    public float getValue(View view) {
        return typeface(view).getWeight();
    }
}
