/*
 * Creates the animation style for a view property: a foreground colour style for FOREGROUND, a
 * font weight style for font weight properties and a generic property style for anything else,
 * each bound to the given view.
 */
package miui.animation.controller;

import android.view.View;

import miui.animation.base.BaseAnimStyle;
import miui.animation.base.ForegroundColorStyle;
import miui.animation.base.PropertyStyle;
import miui.animation.font.FontWeightProperty;
import miui.animation.font.FontWeightStyle;
import miui.animation.property.ViewProperty;
import miui.animation.property.ViewPropertyExt;

public class StyleFactory {

    private StyleFactory() {
        
    }

    public static BaseAnimStyle createAnimStyle(View target, ViewProperty property) {
        BaseAnimStyle style;
        if (property == ViewPropertyExt.FOREGROUND) {
            style = new ForegroundColorStyle();
        } else if (property instanceof FontWeightProperty) {
            style = new FontWeightStyle(property);
        } else {
            style = new PropertyStyle(property);
        }
        style.setTarget(target);
        return style;
    }

}
