/*
 * Pairs a package name with the file path of its APK. Both are public fields and also have
 * accessors.
 */
package miui.autoinstall.config.entity;

/**
 * An app to install and the path of its staged APK.
 */
public class AppInfo {
    public String packageName;
    public String path;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
