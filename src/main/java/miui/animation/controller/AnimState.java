/*
 * Describes one target state of a view as property values with flag words and per-property
 * configs, plus one global config. Values are put with a flag word and read through findKey, so an
 * ISpecificProperty instance can reach a value stored under another instance that it reports as
 * the same. The values and flags maps always share the same keys: put, append and
 * removeNormalProperties change both together. set, append and the copy constructor copy the
 * configs through AnimConfig.combine, so no two states share a config.
 */
package miui.animation.controller;

import android.util.ArrayMap;
import android.util.ArraySet;
import android.view.View;

import java.util.Map;
import java.util.Set;

import miui.animation.base.AnimConfig;
import miui.animation.property.ISpecificProperty;
import miui.animation.property.ViewProperty;

/**
 * A named set of property values, each with a flag word, and the configs to reach them. Flag bit 1
 * marks a delta: the value is added to the view's current one. The int argument of keySet,
 * isEnabled, get and getInt says what the caller does: 0 applies a start state, 1 animates, 2
 * writes end values, which leaves out deltas so they are added once.
 */
public class AnimState {
    /**
     * Checked as a bit by hasFlags, so other bits can share the same word.
     */
    public static final long FLAG_DELTA = 1L;
    /**
     * For this type, isEnabled hides delta properties, so a delta is applied by the animation and
     * never again by writing end values.
     */
    public static final int TYPE_END = 2;

    private String tag;
    /**
     * Integer for int properties, so a color never passes through float; Float otherwise.
     */
    private final Map<ViewProperty, Number> values = new ArrayMap<>();
    /**
     * Same keys as values. Each entry holds the OR of the flag words given to add.
     */
    private final Map<ViewProperty, Long> flags = new ArrayMap<>();
    /**
     * Filled lazily by getConfig and copied by append. A property can have a config here without
     * having a value.
     */
    private final Map<ViewProperty, AnimConfig> configs = new ArrayMap<>();
    /**
     * Replaced, never cleared in place, by set and clear, so anyone still holding the old config
     * keeps it unchanged.
     */
    private AnimConfig globalConfig = new AnimConfig();

    public AnimState(String tag) {
        this.tag = tag;
    }

    /**
     * set goes through clear first, so this constructor yields an independent copy with the same
     * tag, values, flags and configs.
     */
    public AnimState(AnimState state) {
        set(state);
    }

    public Object getTag() {
        return tag;
    }

    public AnimState add(ViewProperty property, float value, long... flags) {
        return put(property, value, flags);
    }

    public AnimState add(ViewProperty property, int value, long... flags) {
        return put(property, value, flags);
    }

    /**
     * Adding the same property again replaces both its value and its flag. For example, add(p, 1f,
     * FLAG_DELTA, 0) stores flag 1, and a later add(p, 2f) stores flag 0.
     */
    private AnimState put(ViewProperty property, Number value, long... flagWords) {
        long flag = 0;
        for (long f : flagWords) {
            flag |= f;
        }
        values.put(property, value);
        flags.put(property, flag);
        return this;
    }

    /**
     * The stored key for the property: the same instance, or for an ISpecificProperty one that
     * isSame reports.
     */
    private ViewProperty findKey(ViewProperty property) {
        // Fast path for the very instance used as the key. Plain properties match only this way.
        if (values.containsKey(property)) {
            return property;
        }
        // The loop is linear in the number of stored values. The first key whose isSame answers
        // true wins.
        if (property instanceof ISpecificProperty) {
            for (ViewProperty key : values.keySet()) {
                if (key instanceof ISpecificProperty && ((ISpecificProperty) key).isSame(property)) {
                    return key;
                }
            }
        }
        return null;
    }

    public boolean contains(ViewProperty property) {
        return findKey(property) != null;
    }

    public boolean hasFlags(ViewProperty property, long flag) {
        ViewProperty key = findKey(property);
        // Because values and flags share keys, a non-null key always has a flag to unbox. Every
        // bit of flag must be set for a true result.
        return key != null && (flags.get(key) & flag) == flag;
    }

    public boolean isEnabled(ViewProperty property, int type) {
        // Example: a delta property gives true for type 0 and type 1, but false for type 2.
        return contains(property) && (type != TYPE_END || !hasFlags(property, FLAG_DELTA));
    }

    public Set<ViewProperty> keySet(int type) {
        Set<ViewProperty> keys = new ArraySet<>();
        // Returns a new set, so removeNormalProperties can remove from values while it walks the
        // result. Type 1 leaves nothing out, so the set covers every key.
        for (ViewProperty property : values.keySet()) {
            if (isEnabled(property, type)) {
                keys.add(property);
            }
        }
        return keys;
    }

    public float get(View target, ViewProperty property) {
        return get(target, property, 1);
    }

    /**
     * Float.MAX_VALUE when absent.
     */
    public float get(View target, ViewProperty property, int type) {
        // Callers must check for the Float.MAX_VALUE sentinel. An Integer value such as a color
        // comes back widened to float.
        return isEnabled(property, type) ? values.get(findKey(property)).floatValue() : Float.MAX_VALUE;
    }

    public int getInt(ViewProperty property) {
        return getInt(property, 1);
    }

    /**
     * Integer.MAX_VALUE when absent.
     */
    public int getInt(ViewProperty property, int type) {
        // A stored Float is cut down by intValue, so 2.7f reads as 2.
        return isEnabled(property, type) ? values.get(findKey(property)).intValue() : Integer.MAX_VALUE;
    }

    /**
     * Keeps only ISpecificProperty values, which cannot be read back from the view.
     */
    public void removeNormalProperties() {
        // keySet(1) includes deltas, so every stored property is considered. Only the non-specific
        // ones are dropped from values and flags, while their configs stay.
        for (ViewProperty property : keySet(1)) {
            if (!(property instanceof ISpecificProperty)) {
                values.remove(property);
                flags.remove(property);
            }
        }
    }

    /**
     * Becomes an independent copy of state.
     */
    public void set(AnimState state) {
        // clear also takes the other state's tag and gives this state a fresh global config, which
        // the combine call then replaces with a copy of state's.
        clear(state.tag);
        append(state);
        globalConfig = AnimConfig.combine(state.globalConfig, null);
    }

    /**
     * Adds or overrides the properties of state, with their configs; null does nothing.
     */
    public void append(AnimState state) {
        if (state == null) {
            return;
        }
        // Number values are immutable, so sharing them is harmless. Properties already here but
        // absent from state keep their values.
        values.putAll(state.values);
        flags.putAll(state.flags);
        for (Map.Entry<ViewProperty, AnimConfig> entry : state.configs.entrySet()) {
            // Each config is copied, so later edits through this state's getConfig leave state's
            // own configs unchanged.
            configs.put(entry.getKey(), AnimConfig.combine(entry.getValue(), null));
        }
    }

    public void clear(String tag) {
        this.tag = tag;
        values.clear();
        flags.clear();
        configs.clear();
        // A new object rather than a reset, so a config handed out earlier by getGlobalConfig is
        // left as it was.
        globalConfig = new AnimConfig();
    }

    public AnimConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * This state's own config for the property, made when first asked.
     */
    public AnimConfig getConfig(ViewProperty property) {
        // Looks up the exact key, not findKey. An ISpecificProperty that is the same as a stored
        // one but is another instance gets a config of its own.
        AnimConfig config = configs.get(property);
        if (config == null) {
            config = new AnimConfig();
            configs.put(property, config);
        }
        return config;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AnimState{tag=").append(tag);
        for (Map.Entry<ViewProperty, Number> entry : values.entrySet()) {
            sb.append(", ").append(entry.getKey().getName()).append('=').append(entry.getValue());
            // The entry key is the stored instance, so findKey hits its fast path here.
            if (hasFlags(entry.getKey(), FLAG_DELTA)) {
                sb.append("(delta)");
            }
        }
        return sb.append('}').toString();
    }
}
