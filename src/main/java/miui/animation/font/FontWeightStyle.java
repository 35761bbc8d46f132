/*
 * Lets StyleFactory hand back a distinct style type for font weight, while the animation itself is
 * PropertyStyle's float animation.
 */
package miui.animation.font;

import miui.animation.base.PropertyStyle;
import miui.animation.property.ViewProperty;

/**
 * Animates a FontWeightProperty as any other float property.
 */
public class FontWeightStyle extends PropertyStyle {

    public FontWeightStyle(ViewProperty property) {
        super(property);
    }
}
