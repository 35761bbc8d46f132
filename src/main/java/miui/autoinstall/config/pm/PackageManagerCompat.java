/*
 * Drives app installs through an installer service reached with a Messenger, and keeps install
 * results in private shared preferences. installPackage sends a request at once, or queues it
 * until the connection from bindInstallerServices arrives. Replies go through the replies handler
 * to the registered MarketInstallerListener. The bound flag separates a deliberate unbind from a
 * lost service. Secure settings and a resource-chosen app list link this code with setup.
 */
package miui.autoinstall.config.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.miui.internal.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import miui.autoinstall.config.entity.LocalAppInfo;
import miui.autoinstall.config.entity.SysProp;
import miui.autoinstall.config.utils.AutoInstallRequestUtil;

/**
 * The app-store installer connection, the install records, the settings shared with setup and
 * this device's app list.
 *
 * The installer exchange is a Messenger one: the installer app's service, bound with
 * ACTION_INSTALLER, takes MSG_INSTALL with KEY_URI (the APK's content URI) and KEY_EXTRA (the
 * package to install), and answers to replyTo with MSG_INSTALLED or MSG_REFUSED carrying
 * KEY_PACKAGE (read from the APK) and KEY_CODE.
 */
public class PackageManagerCompat {
    private static final String TAG = "PackageManagerCompat";

    public static final String ACTION_INSTALLER = "miui.autoinstall.config.action.INSTALLER";
    public static final int MSG_INSTALL = 1;
    public static final int MSG_INSTALLED = 2;
    public static final int MSG_REFUSED = 3;
    public static final String KEY_URI = "uri";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_CODE = "code";

    /**
     * Secure settings: setup writes the first when data restore was postponed, and reads the
     * second after the change notice.
     */
    public static final String SETTING_RESTORE_NOT_NOW = "local_install_restore_not_now";
    public static final String SETTING_LOCAL_INSTALL_STATUS = "local_install_status";

    /**
     * These preferences hold a single string: the JSON record object.
     */
    private static final String RECORDS_PREFS = "install_records";
    private static final String RECORDS_KEY = "records";

    private final Context context;
    private MarketInstallerListener listener;
    /**
     * Null until connected and after an unbind or a failed send. While it is null, installPackage
     * queues requests.
     */
    private Messenger installer;
    /**
     * Set from bindService's result and cleared at the start of unbind. It decides whether a
     * disconnect is reported as a death.
     */
    private boolean bound;
    /**
     * Requests made before the installer is connected, sent once it is.
     */
    private final List<Message> pendingRequests = new ArrayList<>();

    /**
     * The handler runs on the main looper, so replies reach the listener on the main thread.
     */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String packageName = msg.getData().getString(KEY_PACKAGE);
            int code = msg.getData().getInt(KEY_CODE);
            // A reply that arrives with no listener registered is dropped, not kept for later.
            if (listener == null) {
                return;
            }
            // Any other message code is ignored.
            if (msg.what == MSG_INSTALLED) {
                listener.packageInstalled(packageName, code);
            } else if (msg.what == MSG_REFUSED) {
                listener.onRefuseInstall(packageName, code);
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            installer = new Messenger(service);
            // Queued requests are sent in the order they were made, and the queue is emptied only
            // after the flush.
            for (Message request : pendingRequests) {
                send(request);
            }
            pendingRequests.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            installer = null;
            // Only a loss while bound: unbinding is no death of the installer.
            if (bound && listener != null) {
                listener.onServiceDead();
            }
        }
    };

    public PackageManagerCompat(Context context) {
        this.context = context;
    }

    public void registerInstallListener(MarketInstallerListener listener) {
        this.listener = listener;
    }

    /**
     * The app-store app, by region, that installs: submitInstall grants it the URI and
     * bindInstallerServices binds its installer service.
     */
    public static String getInstallerPackage() {
        // A region check picks one of two installer packages.
        return AutoInstallRequestUtil.isGlobal() ? "com.xiaomi.discover" : "com.xiaomi.market";
    }

    public void bindInstallerServices(Context context) {
        // The guard prevents a second binding. A failed bind leaves bound false, so calling again
        // retries.
        if (!bound) {
            String installerPackage = getInstallerPackage();
            Intent intent = new Intent(ACTION_INSTALLER).setPackage(installerPackage);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bind " + installerPackage + ": " + bound);
        }
    }

    public void unbindInstallerService(Context context) {
        if (bound) {
            // bound is cleared before unbinding, so a disconnect that follows is not reported as
            // onServiceDead.
            bound = false;
            // Nulling installer makes later installPackage calls queue until the next bind
            // connects.
            installer = null;
            context.unbindService(connection);
        }
    }

    public void installPackage(Uri uri, String extra) {
        Message request = Message.obtain(null, MSG_INSTALL);
        Bundle data = new Bundle();
        data.putParcelable(KEY_URI, uri);
        data.putString(KEY_EXTRA, extra);
        request.setData(data);
        // replyTo routes the installer's answers to the replies handler.
        request.replyTo = replies;
        if (installer == null) {
            pendingRequests.add(request);
        } else {
            send(request);
        }
    }

    private void send(Message request) {
        try {
            installer.send(request);
        } catch (RemoteException e) {
            Log.e(TAG, "installer gone", e);
            // A failed send is treated as a disconnect: installer becomes null and, while bound,
            // the listener hears onServiceDead.
            connection.onServiceDisconnected(null);
        }
    }

    /**
     * Flags 0 only checks presence. NameNotFoundException means the package is not installed.
     */
    public boolean packageExists(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static SharedPreferences recordsPrefs(Context context) {
        return context.getSharedPreferences(RECORDS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored records, one JSON object mapping a package to true (installed) or false (failed).
     */
    public static JSONObject readInstallRecords(Context context) throws JSONException {
        // With nothing stored, "{}" yields an empty record object.
        return new JSONObject(recordsPrefs(context).getString(RECORDS_KEY, "{}"));
    }

    public void updateInstallRecord(Context context, String packageName, boolean installed) {
        JSONObject records;
        try {
            // Unreadable records are replaced by an empty object, so the write below drops every
            // earlier entry.
            records = readInstallRecords(context);
        } catch (JSONException e) {
            Log.w(TAG, "dropping unreadable install records", e);
            records = new JSONObject();
        }
        try {
            // JSONObject.put throws for a null name, and in that case nothing is written.
            records.put(packageName, installed);
        } catch (JSONException e) {
            Log.w(TAG, "no record for " + packageName, e);
            return;
        }
        // apply writes asynchronously, but later reads in this process already see the new value.
        recordsPrefs(context).edit().putString(RECORDS_KEY, records.toString()).apply();
    }

    /**
     * With null records, the stored ones, which throw JSONException when they are not valid JSON.
     */
    public boolean isPackageInstalledRecord(Context context, String packageName, JSONObject records)
            throws JSONException {
        if (records == null) {
            records = readInstallRecords(context);
        }
        // A package with no record counts as not installed.
        return records.optBoolean(packageName, false);
    }

    /**
     * True when a listed app's record says failed; no record is no failure.
     */
    public boolean hasFailedRecord(Context context, List<LocalAppInfo> apps) {
        try {
            JSONObject records = readInstallRecords(context);
            for (LocalAppInfo app : apps) {
                // Null entries are skipped. getBoolean throws JSONException for a value that is
                // not boolean, which is logged below and yields false.
                if (app != null && records.has(app.packageName) && !records.getBoolean(app.packageName)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "unreadable install records", e);
        }
        return false;
    }

    public boolean isRestoreNotNow() {
        // An unset setting reads as 0, meaning false.
        return Settings.Secure.getInt(context.getContentResolver(), SETTING_RESTORE_NOT_NOW, 0) != 0;
    }

    public void updateLocalInstallStatus(int status) {
        Settings.Secure.putInt(context.getContentResolver(), SETTING_LOCAL_INSTALL_STATUS, status);
    }

    /**
     * The apps of the list that LocalInstallService.loadAppInfo picks for this region and tier.
     */
    public List<LocalAppInfo> loadSystemAppInfoLocal() {
        // For example, a global build with the property unset (null) takes apk_list_tier1, while a
        // non-global build always takes apk_list_tier2.
        int list = AutoInstallRequestUtil.isGlobal() && !"tier2".equals(SysProp.get("ro.com.miui.rsa", null))
                ? R.array.apk_list_tier1 : R.array.apk_list_tier2;
        List<LocalAppInfo> apps = new ArrayList<>();
        // The apps keep the order of the resource array.
        for (String packageName : context.getResources().getStringArray(list)) {
            apps.add(new LocalAppInfo(packageName));
        }
        return apps;
    }
}
