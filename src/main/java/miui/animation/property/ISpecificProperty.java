/*
 * Marks a property whose value cannot be read from the view and that may exist as several
 * equivalent instances.
 */
package miui.animation.property;

/**
 * A property that cannot be read back from the view. Another instance may stand for the same thing.
 */
public interface ISpecificProperty {
    /**
     * AnimState.findKey calls this to match a stored key held by another instance.
     */
    boolean isSame(ViewProperty property);
}
