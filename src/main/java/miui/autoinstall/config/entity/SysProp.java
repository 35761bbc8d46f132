/*
 * Reads Android system properties and treats an empty value as unset.
 */
package miui.autoinstall.config.entity;

import android.os.SystemProperties;

/**
 * Reads Android system properties.
 */
public class SysProp {

    private SysProp() {
    }

    public static String get(String key, String defaultValue) {
        String value = SystemProperties.get(key);
        // An empty result means the property is unset, so the default is returned. That default
        // may be null when the caller passes null.
        return value.isEmpty() ? defaultValue : value;
    }
}
