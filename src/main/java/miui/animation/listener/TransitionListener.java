/*
 * Holds no-op transition callbacks, so a subclass overrides only the ones it needs. The flags word
 * chooses which onBegin variant receives the style map.
 */
package miui.animation.listener;

import java.util.Map;

import miui.animation.base.BaseAnimStyle;
import miui.animation.property.ViewProperty;

/**
 * Transition callbacks for the caller to override. With bit 1 of flags set, onBegin gets the
 * running styles too.
 */
public class TransitionListener {
    /**
     * Public and mutable. Bit 1 is the only bit given a meaning here.
     */
    public long flags;

    public void onBegin(Object toTag) {
    }

    public void onBegin(Object toTag, Map<ViewProperty, BaseAnimStyle> styles) {
    }

    public void onUpdate(Object toTag, ViewProperty property, float value, boolean isCompleted) {
    }

    public void onComplete(Object toTag) {
    }
}
