package miui.autoinstall.config.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import miui.autoinstall.config.pm.PackageManagerCompat;

/**
 * Stand-in for the app-store installer service, which cannot be had here. It answers
 * PackageManagerCompat's Messenger exchange and does the work: reads the APK through the content
 * URI it was granted, reads its package and version from it, and installs it into Robolectric's
 * package manager. Answers: installed 1, -25 when the same or a newer version is installed, or a
 * refusal when the URI cannot be read or holds no APK.
 */
public class InstallerStandIn extends Handler {
    public static final int REFUSE_INVALID_APK = -2;
    public static final int REFUSE_UNREADABLE_URI = -3;

    private final Context context;

    public InstallerStandIn(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public IBinder getBinder() {
        return new Messenger(this).getBinder();
    }

    @Override
    public void handleMessage(Message request) {
        Uri uri = request.getData().getParcelable(PackageManagerCompat.KEY_URI);
        Message answer;
        try {
            answer = install(uri);
        } catch (IOException | RuntimeException e) {
            answer = answer(PackageManagerCompat.MSG_REFUSED, null, REFUSE_UNREADABLE_URI);
        }
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private Message install(Uri uri) throws IOException {
        File apk = File.createTempFile("install", ".apk", context.getCacheDir());
        PackageInfo info;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        } finally {
            apk.delete();
        }
        if (info == null) {
            return answer(PackageManagerCompat.MSG_REFUSED, null, REFUSE_INVALID_APK);
        }
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(info.packageName, 0);
            if (installed.getLongVersionCode() >= info.getLongVersionCode()) {
                return answer(PackageManagerCompat.MSG_INSTALLED, info.packageName, PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }
        shadowOf(context.getPackageManager()).installPackage(info);
        return answer(PackageManagerCompat.MSG_INSTALLED, info.packageName, PackageManager.INSTALL_SUCCEEDED);
    }

    private static Message answer(int what, String packageName, int code) {
        Message answer = Message.obtain(null, what);
        answer.getData().putString(PackageManagerCompat.KEY_PACKAGE, packageName);
        answer.getData().putInt(PackageManagerCompat.KEY_CODE, code);
        return answer;
    }
}
