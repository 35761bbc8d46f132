/*
 * Builds a dynamic proxy of an interface that forwards each call to every given object, so one
 * call on the proxy reaches them all.
 */
package miui.animation.controller;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StyleComposer {
    private static final String TAG = "StyleComposer";

    /**
     * Objects are called in array order, and one that throws is logged with its cause while the
     * rest still run. The result is the last successful return value. If that value is the last
     * object itself, as in a call that returns this, the proxy is returned instead, so chaining
     * stays on the proxy.
     */
    public static <T> T compose(Class<T> iCls, T... styles) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method,
                    Object[] args) throws Throwable {
                Object ret = null;
                for (int i = 0; i < styles.length; i++) {
                    try {
                        ret = method.invoke(styles[i], args);
                    } catch (Exception e) {
                        Log.w(TAG, "failed to invoke " + method + " for " + styles[i], e.getCause());
                    }
                }
                if (ret != null && ret == styles[styles.length - 1]) {
                    return iCls.cast(proxy);
                }
                return ret;
            }
        };
        Object instance = Proxy.newProxyInstance(iCls.getClassLoader(),
                            new Class[]{iCls}, handler);
        if (iCls.isInstance(instance)) {
            return iCls.cast(instance);
        }
        return null;
    }

}
