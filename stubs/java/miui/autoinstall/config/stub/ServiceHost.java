package miui.autoinstall.config.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import miui.autoinstall.config.service.LocalInstallService;

/**
 * Stand-in for the system that hosts LocalInstallService, under Robolectric. It registers the
 * binder that the installer bind connects to, creates the service, delivers each intent to
 * onStartCommand, hands back the intents the service starts itself (Robolectric only records
 * them), and runs the main looper, moving its clock on to the next timer when nothing else is due,
 * until the service stops itself; then it destroys the service, as the system would.
 */
public class ServiceHost {
    private static final long WAIT_LIMIT_MS = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LocalInstallService> controller;
    private int startId;

    public ServiceHost(IBinder installer) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("installer", InstallerStandIn.class.getName()), installer);
    }

    /**
     * Returns once the run the intent started has stopped the service, or at once when the intent
     * started none (the service bound no installer and did not stop).
     */
    public LocalInstallService send(Intent intent) throws InterruptedException {
        if (controller == null) {
            controller = Robolectric.buildService(LocalInstallService.class).create();
        }
        LocalInstallService service = controller.get();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        service.onStartCommand(intent, 0, ++startId);
        boolean running = shadowOf(app).getBoundServiceConnections().size() > bound;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + WAIT_LIMIT_MS * 1_000_000;
        while (running && !shadowOf(service).isStoppedBySelf()) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("service still running after " + WAIT_LIMIT_MS + " ms");
            }
            looper.idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                service.onStartCommand(next, 0, ++startId);
            } else if (!looper.getNextScheduledTaskTime().isZero()) {
                looper.runToNextTask();
            } else {
                Thread.sleep(10);
            }
        }
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        return service;
    }
}
