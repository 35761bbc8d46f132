/*
 * Robolectric tests that send intents to LocalInstallService through ServiceHost and check what
 * each run leaves behind: the status in Settings.Secure, the packages in Robolectric's package
 * manager, the install records and the service's log lines. The installer that answers the service
 * is either InstallerStandIn, which really installs, or a Messenger built in the test that replies
 * as the test tells it. makeApks runs a script before every test, and the package expectations
 * (NOTES and CALCULATOR by default, NOTES and WEATHER for region global) are read against what
 * that gives.
 */
package miui.autoinstall.config.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import miui.autoinstall.config.pm.PackageManagerCompat;
import miui.autoinstall.config.stub.InstallerStandIn;
import miui.autoinstall.config.stub.LocalInstallLauncher;
import miui.autoinstall.config.stub.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class LocalInstallServiceTest {
    private static final String NOTES = "com.autoinstall.sample.notes";
    private static final String CALCULATOR = "com.autoinstall.sample.calculator";
    private static final String WEATHER = "com.autoinstall.sample.weather";
    private static final File AUTO_DIR = new File("/data/miui/app/auto");
    /**
     * status() returns this when the key was never written, so a check for UNSET means the service
     * wrote no status at all.
     */
    private static final int UNSET = 99;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void makeApks() throws Exception {
        // Run from the working directory before every test; a nonzero exit fails the test before
        // any intent is sent.
        assertEquals(0, new ProcessBuilder("bash", "stubs/make-apks.sh").start().waitFor());
    }

    private void send(IBinder installer, String action) throws InterruptedException {
        // A new ServiceHost each time registers the given binder as the installer to bind to; send
        // returns once the run has stopped the service, or at once if the intent started no run.
        new ServiceHost(installer).send(new Intent(LocalInstallLauncher.action(action)));
    }

    private IBinder standIn() {
        return new InstallerStandIn(app).getBinder();
    }

    /**
     * A test installer that acts on each request as it is told.
     */
    private static IBinder installer(Consumer<Message> onRequest) {
        // The Handler is on the main looper, so requests reach onRequest while ServiceHost runs
        // that looper, on the same thread as the service.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message request) {
                onRequest.accept(request);
            }
        }).getBinder();
    }

    private int status() {
        return Settings.Secure.getInt(app.getContentResolver(), PackageManagerCompat.SETTING_LOCAL_INSTALL_STATUS, UNSET);
    }

    private boolean installed(String packageName) {
        return new PackageManagerCompat(app).packageExists(app.getPackageManager(), packageName);
    }

    private boolean record(String packageName) throws Exception {
        return PackageManagerCompat.readInstallRecords(app).getBoolean(packageName);
    }

    private static boolean logged(String message) {
        // Only an exact message under the LocalInstallService tag counts.
        return ShadowLog.getLogsForTag("LocalInstallService").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void provisionCompleteInstallsDeviceListThenNeedsNothing() throws Exception {
        // The first PROVISION_COMPLETE installs the list and notifies the status URI; the second
        // finds nothing left to do and writes NO_NEED.
        send(standIn(), "PROVISION_COMPLETE");
        assertEquals(LocalInstallService.SUCCESS_STATUS, status());
        assertTrue(installed(NOTES) && installed(CALCULATOR));
        assertFalse(installed(WEATHER));
        assertTrue(record(NOTES) && record(CALCULATOR));
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.toString().equals("content://com.miui.core.localinstall.status")));

        send(standIn(), "PROVISION_COMPLETE");
        assertEquals(LocalInstallService.NO_NEED_LOCAL_INSTALL_STATUS, status());
    }

    @Test
    public void localInstallRunsOnlyUnprovisionedWithRegionsList() throws Exception {
        // When provisioned is 1, LOCALINSTALL writes no status and no wake lock is left held; with
        // provisioned 0 and region global, the run installs NOTES and WEATHER but not CALCULATOR.
        LocalInstallLauncher.setProvisioned(app.getContentResolver(), 1);
        send(standIn(), "LOCALINSTALL");
        assertEquals(UNSET, status());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        LocalInstallLauncher.setProvisioned(app.getContentResolver(), 0);
        ShadowSystemProperties.override("ro.miui.build.region", "global");
        send(standIn(), "LOCALINSTALL");
        assertEquals(LocalInstallService.SUCCESS_STATUS, status());
        assertTrue(installed(NOTES) && installed(WEATHER));
        assertFalse(installed(CALCULATOR));
    }

    @Test
    public void apkThatIsNoApkIsRefusedAndRunFails() throws Exception {
        // The calculator file is overwritten with text, so InstallerStandIn finds no package in it
        // and refuses with REFUSE_INVALID_APK and a null package, which the service logs. NOTES is
        // still installed and recorded, so one refusal fails the run without undoing the other
        // installs.
        Files.write(new File(AUTO_DIR, "SampleCalculator.apk").toPath(), "no apk".getBytes());
        send(standIn(), "PROVISION_COMPLETE");
        assertEquals(LocalInstallService.FAIL_STATUS, status());
        assertTrue(logged("packageInstallFailed: null refuseCode: " + InstallerStandIn.REFUSE_INVALID_APK));
        assertTrue(installed(NOTES) && record(NOTES));
        assertFalse(installed(CALCULATOR) || record(CALCULATOR));
    }

    @Test
    public void returnCodesOneAndMinus25SucceedOthersFail() throws Exception {
        // The installer answers every request as NOTES with the given code. Trace: 1 and -25 give
        // SUCCESS with a true record; on the third pass -1 gives FAIL, and the record for NOTES
        // reads false even though the two earlier runs set it true.
        for (int code : new int[] {1, -25, -1}) {
            send(installer(request -> {
                Message answer = Message.obtain(null, PackageManagerCompat.MSG_INSTALLED);
                answer.getData().putString(PackageManagerCompat.KEY_PACKAGE, NOTES);
                answer.getData().putInt(PackageManagerCompat.KEY_CODE, code);
                try {
                    request.replyTo.send(answer);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }), "PROVISION_COMPLETE");
            assertEquals(code == -1 ? LocalInstallService.FAIL_STATUS : LocalInstallService.SUCCESS_STATUS, status());
            assertEquals(code != -1, record(NOTES));
        }
    }

    @Test
    public void noAnswerForTwoMinutesInfersResultFromPackageManager() throws Exception {
        // silent does install, but replies to a throwaway Messenger, so the service never hears an
        // answer. ServiceHost moves the looper clock on to the next timer when nothing else is
        // due, so the service's wait passes with no real time spent; success with both records
        // means the result came from what is installed.
        InstallerStandIn silent = new InstallerStandIn(app);
        send(installer(request -> {
            Message copy = Message.obtain(request);
            copy.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
            silent.handleMessage(copy);
        }), "PROVISION_COMPLETE");
        assertEquals(LocalInstallService.SUCCESS_STATUS, status());
        assertTrue(record(NOTES) && record(CALCULATOR));
    }

    @Test
    public void lostInstallerConnectionEndsRunFailed() throws Exception {
        List<String> requests = new ArrayList<>();
        send(installer(request -> {
            requests.add(request.getData().getString(PackageManagerCompat.KEY_EXTRA));
            // A copy of the list is walked because onServiceDisconnected may change the bound
            // connections. Every connection drops after the first request, and requests holding
            // only NOTES shows no further request follows the loss.
            for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
                connection.onServiceDisconnected(null);
            }
        }), "PROVISION_COMPLETE");
        assertEquals(LocalInstallService.FAIL_STATUS, status());
        assertEquals(List.of(NOTES), requests);
    }

    @Test
    public void missingAutoDirNeedsNothingAndBootOnlyLogs() throws Exception {
        // BOOT_COMPLETED only logs: it writes no status and leaves no wake lock held.
        send(standIn(), "BOOT_COMPLETED");
        assertEquals(UNSET, status());
        assertTrue(logged("System Boot completed"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        File moved = new File(AUTO_DIR.getPath() + ".moved");
        // With the directory moved away, the run writes NO_NEED and installs nothing; the finally
        // puts it back whether or not send throws.
        assertTrue(AUTO_DIR.renameTo(moved));
        try {
            send(standIn(), "PROVISION_COMPLETE");
        } finally {
            assertTrue(moved.renameTo(AUTO_DIR));
        }
        assertEquals(LocalInstallService.NO_NEED_LOCAL_INSTALL_STATUS, status());
        assertFalse(installed(NOTES));
    }
}
