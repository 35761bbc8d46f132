/*
 * Delivers one notification to a single listener during a notify pass.
 */
package miui.animation.listener;

public interface IListenerNotifier<T> {
    void doNotify(T listener);
}
