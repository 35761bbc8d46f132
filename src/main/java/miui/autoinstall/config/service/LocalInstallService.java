/*
 * Runs a service that installs a set of APKs named in resource arrays, one after another, and
 * publishes the overall outcome. A provisioning or local-install intent makes startInstall decide
 * whether work is needed. If it is, a background thread copies the listed APKs into app storage
 * and queues them. Each queued app is sent back to this service as a self-addressed intent with a
 * FileProvider Uri, handed to PackageManagerCompat and guarded by a two-minute timer. Installer
 * callbacks or the timer's expiry record the result and start the next app; once the queue drains,
 * the run stores a status, notifies a content Uri and stops the service.
 */
package miui.autoinstall.config.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.miui.internal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import miui.autoinstall.config.pm.MarketInstallerListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import miui.autoinstall.config.entity.AppInfo;
import miui.autoinstall.config.entity.LocalAppInfo;
import miui.autoinstall.config.entity.SysProp;
import miui.autoinstall.config.pm.AutoInstallFileProvider;
import miui.autoinstall.config.pm.PackageManagerCompat;

import org.json.JSONException;

/**
 * onCreate registers this service as its own installer listener, so the three callbacks at the end
 * of the class arrive here.
 */
public class LocalInstallService extends Service implements MarketInstallerListener {

    private static final String TAG = "LocalInstallService";
    private static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    /**
     * Only compared against currentAction; while it matches, install records are left unchanged.
     */
    public static final String ACTION_OTA = "com.android.updater.action.UPDATE_SUCCESSED";
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * This is the external trigger handled in onStartCommand. ACTION_LOCAL_INSTALL below is a
     * different string: the per-app step this service sends to itself from submitInstall.
     */
    private static final String ACTION_LOCALINSTALL = "miui.autoinstall.config.action.LOCALINSTALL";
    private static final String ACTION_PROVISION_COMPLETE = "android.provision.action.PROVISION_COMPLETE";
    private static final String ACTION_LOCAL_INSTALL = "miui.autoinstall.config.ACTION_LOCAL_INSTALL";
    /**
     * Written through updateLocalInstallStatus: FAIL when a run ends with any failure, SUCCESS
     * when every queued app installed, and NO_NEED when startInstall aborts.
     */
    public static final int FAIL_STATUS = 0;
    public static final int SUCCESS_STATUS = 1;
    public static final int NO_NEED_LOCAL_INSTALL_STATUS = -1;
    /**
     * startInstall aborts with NO_NEED_LOCAL_INSTALL_STATUS when this directory is absent.
     */
    private static final File AUTO_APP_DIR = new File("/data/miui/app/auto");

    private PackageManagerCompat packageManagerCompat;
    private List<LocalAppInfo> systemApps;
    /**
     * Filled by loadAppInfo on a worker thread and drained by installNext, one entry per install.
     */
    private Queue<AppInfo> pendingInstalls = new LinkedList<>();
    /**
     * Maps a package name to its copied APK path; a success removes the entry and deletes the
     * copy, while a failure leaves both.
     */
    private Map<String, String> pendingPaths = new HashMap<>();
    private InstallTimer timeoutTimer;
    /**
     * Stays set for the rest of the run once any install fails, is refused, is missing or times
     * out. It is cleared only when a run starts or ends.
     */
    private boolean installFailed;
    private static final String PROVISION_PACKAGE = "com.android.provision";
    /**
     * Empty, or null before the first start, means no run is active; onStartCommand uses this to
     * decide whether to stop.
     */
    private String currentAction;
    private long startTime;
    private long endTime;
    private PowerManager powerManager;
    private WakeLock wakeLock;

    private void cancelTimeout() {
        timeoutTimer.cancel();
        // Clearing the package makes a late onFinish report nothing, since it requires a non-empty
        // pendingPackage.
        timeoutTimer.setPendingPackage(null);
    }

    private void deletePendingFile(String pendingPath) {
        if (!TextUtils.isEmpty(pendingPath)) {
            File pendingInstallFile = new File(pendingPath);
            if (pendingInstallFile.exists()) {
                pendingInstallFile.delete();
            }
        }
    }

    /**
     * Installs strictly one app at a time: every result path calls back here, so only one request
     * is in flight. When the queue is empty, the failure flag decides the outcome. True means
     * at least one app failed or was skipped, giving FAIL_STATUS through finishLocalInstall. False
     * means SUCCESS_STATUS.
     */
    private void installNext() {
        if (pendingInstalls.isEmpty()) {
            if (hasInstallFailed()) {
                finishLocalInstall();
            } else {
                this.endTime = System.currentTimeMillis();
                Log.i(TAG, String.format("localinstall 耗时 %d ms", this.endTime - startTime));
                // update status
                packageManagerCompat.updateLocalInstallStatus(SUCCESS_STATUS);
                notifyStatusChanged();
                setInstallFailed(false);
                stopSelf();
                // With the action cleared no run counts as active, so later LOCALINSTALL or boot
                // intents stop the service.
                currentAction = "";
            }
        } else {
            AppInfo appInfo = pendingInstalls.remove();
            if (appInfo != null) {
                submitInstall(appInfo);
            }
        }
    }

    /**
     * Shared end point for installer callbacks and the timer. For example, a success for package p
     * removes p's pendingPaths entry and deletes its copy. A failure keeps the copy and marks the
     * run failed. Either way, the next app is started.
     */
    private void onInstallResult(boolean isSuccess, String packageName) {
        if (!isSuccess) {
            setInstallFailed(true);
        } else {
            String pendingPath = pendingPaths.remove(packageName);
            deletePendingFile(pendingPath);
        }
        if (!isOtaUpdate()) {
            packageManagerCompat.updateInstallRecord(this, packageName, isSuccess);
        }
        installNext();
    }

    private boolean hasInstallFailed() {
        return installFailed;
    }

    /**
     * Reached through the ACTION_LOCAL_INSTALL intent in onStartCommand, so it runs on the
     * service's main thread, the same thread that created the timer.
     */
    private void installUri(Uri uri, String packageName) {
        //调用系统安装方法
        packageManagerCompat.installPackage(uri, packageName);
        //调用系统安装方法后就开启倒计时
        timeoutTimer.start();
    }

    private boolean isOtaUpdate() {
        return TextUtils.equals(currentAction, ACTION_OTA);
    }

    /**
     * An unset value reads as 0, which counts as not yet provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Returns true for an empty list and skips null entries; it stops at the first package that
     * packageExists reports missing.
     */
    private boolean allPackagesExist(List<LocalAppInfo> localAppInfos) {
        boolean allInstalled = true;
        for (LocalAppInfo appInfo : localAppInfos) {
            //如果应用不为空，判断应用是否安装了
            if (appInfo != null && !packageManagerCompat.packageExists(getPackageManager(), appInfo.packageName)) {
                allInstalled = false;
                Log.d(TAG, "isPackageAllExisted: package:" + appInfo.packageName + " not installed");
                break;
            }
        }
        return allInstalled;
    }

    /**
     * Decides whether a run can be skipped. During provisioning, every listed package must exist.
     * Otherwise the run goes ahead if restore is deferred and some package is missing; in all
     * other cases only the stored records count. Example: restore not deferred, one package
     * missing and no failed record gives true, so startInstall aborts.
     */
    private boolean allPackagesInstalled(List<LocalAppInfo> localAppInfos) {
        boolean installed = false;
        if (isProvisioning()) {
            Log.d(TAG, "isPackageAllInstalled: isProvision");
            installed = allPackagesExist(localAppInfos);
        } else {
            Log.d(TAG, "isPackageAllInstalled: reboot");
            boolean isRestoreNotNow = packageManagerCompat.isRestoreNotNow();
            boolean allInstalled = allPackagesExist(localAppInfos);
            Log.d(TAG, "isPackageAllInstalled: isRestoreNotNow:" + isRestoreNotNow + ",allInstalled:" + allInstalled);
            if (isRestoreNotNow && !allInstalled) {
                return false;
            }
            boolean failedRecord = packageManagerCompat.hasFailedRecord(this, localAppInfos);
            Log.d(TAG, "isPackageAllInstalled: hasFailedRecord:" + failedRecord);
            installed = !failedRecord;
        }
        return installed;
    }

    /**
     * Used by the timeout to judge an install that never reported back. Outside provisioning,
     * either a stored record or a present package counts; a JSONException leaves the answer false.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean isPackageInstalled = false;
        if (!isProvisioning()) {
            try {
                boolean isPackageRecord = packageManagerCompat.isPackageInstalledRecord(this, packageName, null);
                boolean isPackageInstall = packageManagerCompat.packageExists(getPackageManager(), packageName);
                Log.d(TAG, packageName + ":isPackageRecord:" + isPackageRecord + ",isPackageInstalled:" + isPackageInstall);
                isPackageInstalled = isPackageRecord || isPackageInstall;
            } catch (JSONException ex) {
                Log.e(TAG, "isPackageInstalled: ", ex);
            }
        } else {
            isPackageInstalled = packageManagerCompat.packageExists(getPackageManager(), packageName);
        }
        return isPackageInstalled;
    }

    private boolean isProvisioning() {
        return TextUtils.equals(currentAction, ACTION_PROVISION_COMPLETE);
    }

    /**
     * Ends a run that needs no installs, storing NO_NEED_LOCAL_INSTALL_STATUS; the failure flag is
     * left as it is.
     */
    private void abortLocalInstall() {
        packageManagerCompat.updateLocalInstallStatus(NO_NEED_LOCAL_INSTALL_STATUS);
        notifyStatusChanged();
        stopSelf();
        currentAction = "";
    }

    private void notifyStatusChanged() {
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.miui.core.localinstall.status")//content://com.miui.core.localinstall.status
                .build();
        // The provision package is granted read and write on the status Uri before observers are
        // told it changed.
        grantUriPermission(PROVISION_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().notifyChange(uri, null);
    }

    //更新安装记录到本地
    private void updateInstallRecords(final List<LocalAppInfo> localAppInfos) {
        // Seeds one record per listed package from whether that package exists now, before any
        // install; skipped for OTA runs and for a null list.
        if (!isOtaUpdate() && localAppInfos != null) {
            final PackageManager packageManager = getPackageManager();
            for (LocalAppInfo app : localAppInfos) {
                if (app == null) continue;
                boolean installed = packageManagerCompat.packageExists(packageManager, app.packageName);
                packageManagerCompat.updateInstallRecord(this, app.packageName, installed);
            }
        }
    }

    private void setInstallFailed(boolean installFailed) {
        this.installFailed = installFailed;
    }

    private void finishLocalInstall() {
        packageManagerCompat.updateLocalInstallStatus(FAIL_STATUS);
        notifyStatusChanged();
        stopSelf();
        setInstallFailed(false);
        currentAction = "";
    }

    /**
     * Does not install directly: it sends an ACTION_LOCAL_INSTALL intent to this service, whose
     * handling calls installUri. The path is stored before the existence check, so pendingPaths
     * holds it even when the file is missing.
     */
    private void submitInstall(AppInfo appInfo) {
        // 准备安装
        String packageName = appInfo.packageName;
        String path = appInfo.path;
        Log.d(TAG, "submitInstall: " + packageName + " to install");
        pendingPaths.put(packageName, path);
        Intent installIntent = new Intent(this, LocalInstallService.class);
        installIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        installIntent.setAction(ACTION_LOCAL_INSTALL);
        File toInstall = new File(path);
        // A missing file counts as a failure and moves straight to the next app; consecutive
        // missing files recurse into installNext once per file.
        if (!toInstall.exists()) {
            Log.d(TAG, "submitInstall: file not exist:" + toInstall.getPath());
            setInstallFailed(true);
            installNext();
        } else {
            // Set before the intent is sent, so the timer started later in installUri knows which
            // package to check.
            timeoutTimer.setPendingPackage(packageName);
            //授权

            Uri uri = AutoInstallFileProvider.getUriForFile(this, "miui.autoinstall.config.fileprovider", toInstall);
            Log.i(TAG, "Uri is : " + uri);
            String callerPackage = PackageManagerCompat.getInstallerPackage();
            // The installer package needs this grant to read the FileProvider Uri that is placed
            // in the intent.
            grantUriPermission(callerPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            installIntent.setData(uri);
            startService(installIntent);
        }
    }

    /**
     * Acquires a partial wake lock with no timeout, released only in onDestroy, so the CPU stays
     * awake for the whole run.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();
        packageManagerCompat = new PackageManagerCompat(this);
        packageManagerCompat.registerInstallListener(this);
        timeoutTimer = new InstallTimer(this);

        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        this.wakeLock.acquire();
        Log.i(TAG, "is Held wakeLock? " + this.wakeLock.isHeld());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //复制文件
    public void copyFile(File oldFile, File newFile) {
        // A failed copy is deleted, so submitInstall counts the app as failed instead of
        // installing a truncated or stale file.
        try (FileInputStream fis = new FileInputStream(oldFile);
             FileOutputStream fos = new FileOutputStream(newFile)) {
            byte[] buffer = new byte[1024];
            int b = 0;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is written as it is read.
            while ((b = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, b);
            }
        } catch (IOException e) {
            e.printStackTrace();
            newFile.delete();
        }
    }

    /**
     * Two system properties choose the lists. A global build with tier2 RSA, or any non-global or
     * unset region, uses the tier2 arrays; a global build with any other RSA uses tier1. The name
     * and path arrays are paired by index.
     */
    public void loadAppInfo() {
        /**
         * Retrieve device region and RSA level to determine the version we are going to install
         */
        String rsa = SysProp.get("ro.com.miui.rsa", null);
        Log.i(TAG, "rsa is : " + rsa);

        String region = SysProp.get("ro.miui.build.region", null);
        Log.i(TAG, "build region is : " + region);

        List<String> appName;
        List<String> apkPathList;

        if ("global".equals(region)) {
            if ("tier2".equals(rsa)) {
                appName = Arrays.asList(getResources().getStringArray(R.array.apk_list_tier2));
                apkPathList = Arrays.asList(getResources().getStringArray(R.array.apk_path_list_tier2));
            } else {
                appName = Arrays.asList(getResources().getStringArray(R.array.apk_list_tier1));
                apkPathList = Arrays.asList(getResources().getStringArray(R.array.apk_path_list_tier1));
            }
        } else {
            appName = Arrays.asList(getResources().getStringArray(R.array.apk_list_tier2));
            apkPathList = Arrays.asList(getResources().getStringArray(R.array.apk_path_list_tier2));
        }

        for (int i = 0; i < appName.size(); i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.setPackageName(appName.get(i));
            String apkPath = apkPathList.get(i);
            File fromFile = new File(apkPath);
            // A missing source APK is skipped without marking the run failed.
            if (!fromFile.exists()) {
                Log.i(TAG, "apk not exit");
                continue;
            } else {
                // The copy keeps the source file name; for example, /x/y/App.apk becomes App.apk
                // in the app's external Downloads directory.
                String[] path = apkPath.split("/");
                String apkName = path[path.length - 1];
                String toPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                Log.i(TAG, "file " + appInfo.getPackageName() + " is copied to: " + toPath);
                File toFile = new File(toPath, apkName);
                // The empty file created here is overwritten by copyFile, and deleted again if the
                // copy fails.
                if (!toFile.exists()) {
                    Log.i(TAG, "toFile not exist, create");
                    try {
                        toFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                copyFile(fromFile, toFile);

                //设置apk存放路径
                appInfo.setPath(toFile.getAbsolutePath());
                Log.i(TAG, "package " + appInfo.getPackageName() + ", path is " + appInfo.getPath());
                // Only apps whose source existed are queued, in array order.
                pendingInstalls.add(appInfo);
            }

        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "localinstallservice destory");
        // Cancels any running timeout, then unbinds the installer services bound in startInstall,
        // before the wake lock from onCreate is released.
        timeoutTimer.cancel();
        packageManagerCompat.unbindInstallerService(this);
        this.wakeLock.release();
        this.wakeLock = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the service can deliver no intent, so nothing is dispatched in that case.
        if (intent != null) {
            switch (intent.getAction() != null ? intent.getAction() : "") {
                case ACTION_LOCALINSTALL: {
                    // Before provisioning, a LOCALINSTALL request runs as a provisioning run.
                    if (!isDeviceProvisioned()) {
                        currentAction = ACTION_PROVISION_COMPLETE;
                        startInstall();
                    } else if (TextUtils.isEmpty(currentAction)) {
                        // Nothing to do and no run going: stop, so onDestroy releases the wake lock.
                        stopSelf();
                    }
                    break;
                }
                case ACTION_PROVISION_COMPLETE: {
                    currentAction = ACTION_PROVISION_COMPLETE;
                    Log.i(TAG, "provision completed");
                    startInstall();
                    break;
                }
                // Boot completion is only logged; it starts nothing, and stops the service unless a
                // run is going.
                case ACTION_BOOT_COMPLETED: {
                    Log.i(TAG, "System Boot completed");
                    if (TextUtils.isEmpty(currentAction)) {
                        stopSelf();
                    }
                    break;
                }
                case ACTION_LOCAL_INSTALL: {
                    // The per-app step from submitInstall: the intent carries the package name and
                    // the FileProvider Uri.
                    String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                    Uri data = intent.getData();
                    installUri(data, packageName);
                    break;
                }
            }
        }
        //service启动
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRefuseInstall(String packageName, int refuseCode) {
        // Unlike onInstallResult, this keeps the copied APK; the record update is also skipped for
        // an empty package name.
        cancelTimeout();
        Log.d(TAG, "packageInstallFailed: " + packageName + " refuseCode: " + refuseCode);
        if (!isOtaUpdate() && !TextUtils.isEmpty(packageName)) {
            packageManagerCompat.updateInstallRecord(this, packageName, false);
        }
        setInstallFailed(true);
        installNext();

    }

    @Override
    public void onServiceDead() {
        cancelTimeout();
        Log.d(TAG, "onServiceDead");
        // Ends the run at once with FAIL_STATUS; apps still queued are not attempted.
        finishLocalInstall();

    }

    @Override
    public void packageInstalled(String packageName, int returnCode) {
        // Cancelled first so that the timer cannot report this package a second time.
        cancelTimeout();
        Log.d(TAG, "packageInstalled: " + packageName + ",returnCode:" + returnCode);
        boolean isSuccess = false;
        // 安装成功、或未安装新版本也算成功
        switch (returnCode) {
            case PackageManager.INSTALL_SUCCEEDED:
            case PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE:
                isSuccess = true;
                break;
            default:
                break;
        }
        onInstallResult(isSuccess, packageName);
    }

    /**
     * Aborts when the auto-app directory is missing or allPackagesInstalled says nothing is
     * needed. Otherwise it resets the failure flag, seeds the records, binds the installer
     * services and times the run from here. Copying and the first install run on a new thread, and
     * later installs are driven by the callbacks.
     */
    public void startInstall() {
        if (!AUTO_APP_DIR.exists()) {
            Log.i(TAG, AUTO_APP_DIR + " not exist!");
            abortLocalInstall();
            return;
        }
        //加载以安装应用
        systemApps = packageManagerCompat.loadSystemAppInfoLocal();
        if (allPackagesInstalled(systemApps)) {
            abortLocalInstall();
            return;
        }
        setInstallFailed(false);
        updateInstallRecords(systemApps);
        //安装过程 绑定服务
        packageManagerCompat.bindInstallerServices(this);
        this.startTime = System.currentTimeMillis();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                loadAppInfo();

                //只安装第一个，其余在回调方法中进行安装
                installNext();

            }

        });
        thread.start();
    }

    /**
     * Two-minute timeout that ticks every second but does nothing on a tick. It holds the service
     * through a WeakReference so a pending timer does not keep a destroyed service reachable.
     * CountDownTimer posts to the looper of the thread that created it, here the one running
     * onCreate.
     */
    private static final class InstallTimer extends CountDownTimer {

        private String pendingPackage;

        private WeakReference<LocalInstallService> serviceRef;

        public InstallTimer(LocalInstallService service) {
            super(TimeUnit.MINUTES.toMillis(2), TimeUnit.SECONDS.toMillis(1));
            this.serviceRef = new WeakReference<>(service);
        }

        public void setPendingPackage(String pendingPackage) {
            this.pendingPackage = pendingPackage;
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "No callback after sending install uri: " + pendingPackage);
            LocalInstallService service = serviceRef.get();
            // With no live service or no pending package, nothing is reported.
            if (service != null && !TextUtils.isEmpty(pendingPackage)) {
                // The result falls back to isPackageInstalled; for example, a package present on
                // the device counts as installed even though no callback came.
                boolean installed = service.isPackageInstalled(pendingPackage);
                service.onInstallResult(installed, pendingPackage);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
