/*
 * Runs as a plain Java program: main passes its words through a system property into a single
 * JUnit test, so that Robolectric builds the Android environment before the words are acted on,
 * and the process exits with 0 only when that test passes.
 */
package miui.autoinstall.config.stub;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import miui.autoinstall.config.pm.PackageManagerCompat;
import miui.autoinstall.config.service.LocalInstallService;

/**
 * Stand-in for the device's system under Robolectric, which is LocalInstallService's host here.
 * Arguments, in turn: provisioned=0|1, region=R and rsa=T set the device; any other word is an
 * action (LOCALINSTALL, PROVISION_COMPLETE, BOOT_COMPLETED, or a full action name) sent to the
 * service through ServiceHost, with InstallerStandIn as the app-store installer. After each
 * action it prints the service's log lines and, when the status changed, the install records,
 * the installed packages and the status.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalInstallLauncher {
    private static final String ARGS = "local.install.launcher.args";
    private static final Uri STATUS_URI = Uri.parse("content://com.miui.core.localinstall.status");

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join(" ", args));
        Result result = JUnitCore.runClasses(LocalInstallLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static String action(String name) {
        switch (name) {
            case "LOCALINSTALL":
                return "miui.autoinstall.config.action.LOCALINSTALL";
            case "PROVISION_COMPLETE":
                return "android.provision.action.PROVISION_COMPLETE";
            case "BOOT_COMPLETED":
                return "android.intent.action.BOOT_COMPLETED";
            default:
                return name;
        }
    }

    static String statusName(int status) {
        switch (status) {
            case LocalInstallService.SUCCESS_STATUS:
                return "SUCCESS";
            case LocalInstallService.FAIL_STATUS:
                return "FAIL";
            case LocalInstallService.NO_NEED_LOCAL_INSTALL_STATUS:
                return "NO_NEED";
            default:
                return String.valueOf(status);
        }
    }

    /**
     * On a device, Settings.Secure forwards this key to Settings.Global, where it lives;
     * Robolectric keeps the two apart, so it is written in both.
     */
    public static void setProvisioned(ContentResolver resolver, int provisioned) {
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, provisioned);
        Settings.Secure.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, provisioned);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        final List<Uri> notices = new ArrayList<>();
        resolver.registerContentObserver(STATUS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notices.add(uri);
            }
        });
        setProvisioned(resolver, 0);
        ServiceHost host = new ServiceHost(new InstallerStandIn(app).getBinder());
        int logged = 0;
        for (String arg : System.getProperty(ARGS, "").trim().split("\\s+")) {
            System.out.println("== " + arg);
            String[] setting = arg.split("=", 2);
            if (setting.length == 2) {
                if (setting[0].equals("provisioned")) {
                    setProvisioned(resolver, Integer.parseInt(setting[1]));
                } else {
                    ShadowSystemProperties.override(setting[0].equals("region") ? "ro.miui.build.region"
                            : setting[0].equals("rsa") ? "ro.com.miui.rsa" : setting[0], setting[1]);
                }
                continue;
            }
            notices.clear();
            host.send(new Intent(action(arg)));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LocalInstallService");
            for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                System.out.println("  log: " + item.msg);
            }
            logged = logs.size();
            if (notices.isEmpty()) {
                continue;
            }
            System.out.println("  records: " + PackageManagerCompat.readInstallRecords(app));
            for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
                if (!info.packageName.equals(app.getPackageName())) {
                    System.out.println("  installed: " + info.packageName);
                }
            }
            System.out.println("  status: " + statusName(Settings.Secure.getInt(resolver,
                    PackageManagerCompat.SETTING_LOCAL_INSTALL_STATUS)) + " (change notice on " + notices.get(0) + ")");
        }
    }
}
