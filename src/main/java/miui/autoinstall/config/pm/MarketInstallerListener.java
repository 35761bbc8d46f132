/*
 * Receives the installer's replies, as sent on by PackageManagerCompat.
 */
package miui.autoinstall.config.pm;

/**
 * Answers of the app-store installer, passed on by PackageManagerCompat.
 */
public interface MarketInstallerListener {
    void packageInstalled(String packageName, int returnCode);

    void onRefuseInstall(String packageName, int refuseCode);

    void onServiceDead();
}
