/*
 * Stand-in for the sandbox engine's plugin manager, which the real app loads from a dex. It keeps
 * installed plugins in memory, reads them with the host's PackageManager and starts no plugin
 * process. Not the engine itself.
 */
package com.tencent.sandbox.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.sandboxbase.IPluginCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    public static final String ACTION_PACKAGE_ADDED = "com.tencent.sandbox.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "com.tencent.sandbox.PACKAGE_REMOVED";
    public static final int INSTALL_SUCCEEDED = PackageManager.INSTALL_SUCCEEDED;
    public static final int INSTALL_FAILED_INVALID_APK = PackageManager.INSTALL_FAILED_INVALID_APK;
    public static final int STATE_NOT_INSTALLED = 0;
    public static final int STATE_INSTALLED = 1;

    private static final PluginManager sInstance = new PluginManager();

    private final Map<String, PackageInfo> mInstalled = new LinkedHashMap<>();
    private final List<IPluginCallback> mCallbacks = new ArrayList<>();
    private Context mHostContext;
    private boolean mConnected;

    public static PluginManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mHostContext = context;
        connectToService();
    }

    public Context getHostContext() {
        return mHostContext;
    }

    public synchronized void connectToService() {
        mConnected = true;
        notifyAll();
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void waitForConnected() {
        while (!mConnected) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public int installPackage(String packageFilePath, int flags) {
        PackageInfo info = mHostContext.getPackageManager().getPackageArchiveInfo(packageFilePath, 0);
        if (info == null) {
            return INSTALL_FAILED_INVALID_APK;
        }
        synchronized (this) {
            mInstalled.put(info.packageName, info);
        }
        broadcast(ACTION_PACKAGE_ADDED, info.packageName);
        return INSTALL_SUCCEEDED;
    }

    public void deletePackage(String packageName, int flags) {
        synchronized (this) {
            if (mInstalled.remove(packageName) == null) {
                return;
            }
        }
        broadcast(ACTION_PACKAGE_REMOVED, packageName);
    }

    private void broadcast(String action, String packageName) {
        mHostContext.sendBroadcast(new Intent(action, Uri.parse("package://" + packageName)));
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) {
        return new ArrayList<>(mInstalled.values());
    }

    public synchronized PackageInfo getPackageInfo(String packageName, int flags) {
        return mInstalled.get(packageName);
    }

    public synchronized ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageInfo info = mInstalled.get(packageName);
        return info == null ? null : info.applicationInfo;
    }

    public synchronized boolean isPluginPackage(String packageName) {
        return mInstalled.containsKey(packageName);
    }

    public int getPluginInstallState(String packageName) {
        return isPluginPackage(packageName) ? STATE_INSTALLED : STATE_NOT_INSTALLED;
    }

    /** No plugin task is ever started here. */
    public int getTaskId(String packageName) {
        return -1;
    }

    public synchronized void registerPluginCallback(IPluginCallback callback) {
        mCallbacks.add(callback);
    }

    public synchronized void unregisterPluginCallback(IPluginCallback callback) {
        mCallbacks.remove(callback);
    }
}
