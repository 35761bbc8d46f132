/*
 * Holds the delay, ease, tint method, target property and listeners of one transition, and merges
 * two such configs into a fresh one. AnimState relies on combine(x, null) to copy a config, so the
 * copy never shares its listener list with the original.
 */
package miui.animation.base;

import java.util.ArrayList;
import java.util.List;

import miui.animation.listener.TransitionListener;
import miui.animation.property.ViewProperty;
import miui.animation.utils.EaseManager;

/**
 * Delay, ease and listeners of a transition, or of one property when relatedProperty is set.
 */
public class AnimConfig {
    public long delay;
    public EaseManager.EaseStyle ease;
    public int tintMethod;
    public ViewProperty relatedProperty;
    /**
     * Final, so callers add to this list instead of replacing it; combine copies the entries into
     * the new config's own list.
     */
    public final List<TransitionListener> listeners = new ArrayList<>();

    /**
     * Always a new config, so the caller may change it. Keeps the larger delay; ease, tintMethod
     * and relatedProperty come from b where b sets them, else from a; listeners come from both.
     */
    public static AnimConfig combine(AnimConfig a, AnimConfig b) {
        AnimConfig config = new AnimConfig();
        for (AnimConfig cfg : new AnimConfig[] {a, b}) {
            if (cfg == null) {
                continue;
            }
            // The merge starts from 0, so a negative delay never carries over. For example,
            // a.delay=100 and b.delay=50 give 100.
            config.delay = Math.max(config.delay, cfg.delay);
            if (cfg.ease != null) {
                config.ease = cfg.ease;
            }
            // 0 counts as unset, so b can never reset a's tintMethod back to 0.
            if (cfg.tintMethod != 0) {
                config.tintMethod = cfg.tintMethod;
            }
            if (cfg.relatedProperty != null) {
                config.relatedProperty = cfg.relatedProperty;
            }
            for (TransitionListener listener : cfg.listeners) {
                // contains uses equals, so a listener held by both configs is added once, at its
                // place in a's order.
                if (!config.listeners.contains(listener)) {
                    config.listeners.add(listener);
                }
            }
        }
        return config;
    }

    @Override
    public String toString() {
        return "AnimConfig{delay=" + delay + ", ease=" + ease + ", tintMethod=" + tintMethod
                + ", relatedProperty=" + (relatedProperty == null ? null : relatedProperty.getName())
                + ", listeners=" + listeners.size() + "}";
    }
}
