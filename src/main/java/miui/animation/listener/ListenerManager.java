/*
 * Holds a set of listeners and runs a notifier over each one, deferring adds and removes made
 * while a notify pass is running. While the nesting depth is above zero, changes go into pending
 * sets instead of mListeners, so the loop over mListeners never sees its set modified
 * mid-iteration. When the outermost pass ends, pending adds are applied first, then pending
 * removes.
 */
package miui.animation.listener;

import android.util.ArraySet;
import android.util.Log;

import java.util.Collection;
import java.util.Set;

public class ListenerManager<T> {
    private static final String TAG = "ListenerManager";

    protected Set<T> mListeners = new ArraySet<>();
    /**
     * Depth of nested notify passes; pending changes are applied when the outermost one ends.
     */
    private int notifying;
    private Set<T> pendingAdds;
    private Set<T> pendingRemoves;

    public ListenerManager() {
        pendingAdds = new ArraySet<>();
        pendingRemoves = new ArraySet<>();
    }

    private void beginNotify() {
        notifying++;
    }

    private void endNotify() {
        if (--notifying > 0) {
            return;
        }

        // Adds go in before removes, so a listener both added and removed during one pass ends up
        // absent.
        mListeners.addAll(pendingAdds);
        pendingAdds.clear();

        mListeners.removeAll(pendingRemoves);
        pendingRemoves.clear();
    }

    public void addListener(T listener) {
        if (notifying > 0) {
            pendingAdds.add(listener);
        } else {
            mListeners.add(listener);
        }
    }

    /**
     * Returns the live set itself, not a snapshot.
     */
    public Collection<T> getListeners() {
        return mListeners;
    }

    /**
     * Calls to addListener or removeListener from inside doNotify land in the pending sets until
     * endNotify runs.
     */
    public void notifyListeners(IListenerNotifier notifier) {
        beginNotify();

        for (Object listener : mListeners) {
            try {
                notifier.doNotify(listener);
            } catch (Exception e) {
                // A throwing listener is logged as a warning and skipped, and the remaining
                // listeners are still notified.
                Log.w(TAG, "notify failed, %s", e);
            }
        }

        endNotify();
    }

    public void removeListener(T listener) {
        if (notifying > 0) {
            pendingRemoves.add(listener);
        } else {
            mListeners.remove(listener);
        }
    }
}
