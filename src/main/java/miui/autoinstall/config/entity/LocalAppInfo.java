/*
 * Wraps one package name from the resource list that PackageManagerCompat loads.
 */
package miui.autoinstall.config.entity;

/**
 * An app this device should have.
 */
public class LocalAppInfo {
    public String packageName;

    public LocalAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
