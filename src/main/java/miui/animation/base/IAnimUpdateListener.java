/*
 * Callback that receives the animation style on each update of its animation.
 */
package miui.animation.base;

public interface IAnimUpdateListener {
    void onUpdate(IAnimStyle animStyle);
}
