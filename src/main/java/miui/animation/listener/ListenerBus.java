/*
 * Keeps listener sets per host object and per listener class, so callers can add, notify and
 * remove listeners without holding a manager themselves. Each host maps, in a static weak-keyed
 * table, to a map from listener class to a ListenerManager. Adding creates both levels on demand,
 * while notifying and removing only look them up and do nothing when either level is absent.
 * Because the keys are weak, a host's entry can vanish once the host is no longer strongly
 * reachable elsewhere.
 */
package miui.animation.listener;

import java.util.HashMap;
import java.util.WeakHashMap;

public class ListenerBus {
    private ListenerBus() {}

    private static final WeakHashMap<Object, HashMap<Class<?>, ListenerManager>> LISTENERS_BY_OWNER =
            new WeakHashMap<>();

    /**
     * With create false, this returns null when either the host's map or the class's manager is
     * missing, so lookups never add entries.
     */
    private static <T> ListenerManager<T> getManager(Object host, Class<T> listenerClazz, boolean create) {
        HashMap<Class<?>, ListenerManager> listenersInternal = LISTENERS_BY_OWNER.get(host);

        if (listenersInternal == null) {
            if (!create) return null;
            listenersInternal = new HashMap<>();
            LISTENERS_BY_OWNER.put(host, listenersInternal);
        }

        ListenerManager<T> manager = listenersInternal.get(listenerClazz);
        if (manager == null) {
            if (!create) return null;

            manager = new ListenerManager<>();
            listenersInternal.put(listenerClazz, manager);
        }

        return manager;
    }

    @SafeVarargs
    public static <T> void addListener(Object host, Class<T> listenerClazz, T... listeners) {
        // A null host or an empty varargs array returns before any map is created.
        if (host == null || listeners.length == 0) return;

        ListenerManager<T> manager = getManager(host, listenerClazz, true);

        // none null
        for (T l : listeners) {
            // Null entries are skipped, and each other listener goes to the manager, which may
            // defer it if a notify pass is running.
            if (l != null) manager.addListener(l);
        }
    }

    public static <T> void notifyListeners(Object host, Class<T> listenerClazz, IListenerNotifier<T> notifier) {
        if (host == null) return;

        // No manager exists unless something was once added for this host and class, so notifying
        // is then a no-op.
        ListenerManager<T> manager = getManager(host, listenerClazz, false);
        if (manager != null) {
            manager.notifyListeners(notifier);
        }
    }

    @SafeVarargs
    public static <T> void removeListener(Object host, Class<T> listenerClazz, T... listeners) {
        if (host == null || listeners.length == 0) return;

        // Removal never creates a manager, and each listener, null included, is passed on as
        // given.
        ListenerManager<T> manager = getManager(host, listenerClazz, false);

        if (manager != null) {
            for (T l : listeners) {
                manager.removeListener(l);
            }
        }
    }
}
