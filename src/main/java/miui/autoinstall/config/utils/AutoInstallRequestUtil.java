/*
 * Decides the build region from a system property, for code that picks per-region installers and
 * app lists.
 */
package miui.autoinstall.config.utils;

import miui.autoinstall.config.entity.SysProp;

public class AutoInstallRequestUtil {

    private AutoInstallRequestUtil() {
    }

    /**
     * True for a "global" build region.
     */
    public static boolean isGlobal() {
        // An unset property yields null, so the build counts as not global.
        return "global".equals(SysProp.get("ro.miui.build.region", null));
    }
}
