/*
 * Debug screen that lists sandbox plugins and follows sandbox install events. refresh acts on the
 * class loader state. Before init, it fetches and loads the dex on a new thread; while loading, it
 * waits for onFinish; once ready, it waits for the sandbox connection and then rebuilds the shared
 * list from installed packages and local APK files. The first two paths end by calling refresh
 * again, so the screen moves toward the ready branch. A receiver registered in onCreate and
 * removed in onDestroy updates the list when a package is added and reruns refresh when one is
 * removed.
 */
package com.example.TestPlugin.version2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.sandbox.PluginHelperProxy;
import com.tencent.sandbox.PluginLauncher;
import com.tencent.sandbox.stub.PluginManagerProxy;
import com.tencent.sandbox.util.ClassLoaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SandboxDebugActivity extends Activity implements  ClassLoaderUtils.LoadCallback {
    String TAG = "SanboxDebugActivity";

    /**
     * The adapter is handed this same list object, so every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    ArrayList<ApkItem> mApkItems = new ArrayList<>();
    SandboxItemAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //为了方便点我将注册行为写在了SandboxDebugActivity类中
        receiver = new MyBroadcastReceiver();
        // Paired with the unregister in onDestroy, so receiver must be set before anything else in
        // onCreate can fail.
        receiver.registerReceiver(this);

        ListView view = new ListView(this);
        // Resource id 0, because getView builds each row in code and never inflates a layout.
        adapter = new SandboxItemAdapter(this, 0);
        adapter.setApkItems(mApkItems);
        view.setAdapter(adapter);
        setContentView(view);
        refresh();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        receiver.unregisterReceiver(this);
    }

    private void refresh() {
        int state = ClassLoaderUtils.getState();
        Toast.makeText(this, "state:" + state, Toast.LENGTH_SHORT).show();
        Log.d("ClassLoaderUtils","state:" + state);
        // Fetch, load, attach and PluginLauncher.init run in sequence on a new thread. The posted
        // refresh then reads the state again and takes whichever branch it now matches.
        if (state == ClassLoaderUtils.UN_INIT) {
            //空闲态，启动下载dex
            ClassLoaderUtils.setLoadCallback(this);
            final Context base = getBaseContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Null callback, because completion is handled by the refresh posted below.
                    ClassLoaderUtils.fetchDex(base, null);

                    ClassLoaderUtils.loadDex(base);
                    PluginHelperProxy.getProxy().applicationAttachBaseContext(getBaseContext());
                    PluginLauncher.init(base);

                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }).start();
        } else if (state == ClassLoaderUtils.LOADING) {
            // With this callback set, onFinish reruns refresh on the UI thread.
            ClassLoaderUtils.setLoadCallback(this);
        } else {
            // 使用前先等待sandbox连接成功，可自行调用waitForConnected
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Called on this worker thread because it waits, so the UI thread is never
                    // held up.
                    PluginManagerProxy.getProxy().waitForConnected();
                    // the list backs the adapter, so it changes on the UI thread only
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first keeps repeated refreshes from duplicating rows.
                            // Installed packages load before local files so loadLocal can skip
                            // archives whose package is already listed.
                            mApkItems.clear();
                            loadInstalled();
                            loadLocal();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Posts refresh with runOnUiThread because it touches views and the shared list. result is not
     * used, since refresh rereads the state itself.
     */
    @Override
    public void onFinish(boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void loadInstalled() {
        // Queries the sandbox's package list, not the system's. A null answer leaves the list
        // unchanged, and the host PackageManager is used only for labels.
        List<PackageInfo> apks = PluginManagerProxy.getProxy().getInstalledPackages(0);
        if (apks == null) {
            return;
        }

        PackageManager packageManager = getPackageManager();
        for (PackageInfo info : apks) {
            ApkItem item = new ApkItem(packageManager, info);
            mApkItems.add(item);
        }
    }


    /**
     * Runs under the activity's lock. Names already in the list are gathered into a set first, so
     * an archive whose package is installed is not shown a second time.
     */
    private void loadLocal() {
        synchronized (this) {
            HashSet<String> packageNames = new HashSet<>();
            for (ApkItem item : mApkItems) {
                packageNames.add(item.packageName);
            }
            File file = Environment.getExternalStorageDirectory();
            File[] files = file.listFiles();
            // listFiles returns null for a missing or unreadable directory, which skips the scan.
            // Only top-level entries ending in .apk in any case are read, so Game.APK matches.
            if (files != null) {
                for (File apkFile : files) {
                    if (apkFile.exists() && apkFile.getPath().toLowerCase().endsWith(".apk")) {
                        ApkItem item = new ApkItem(apkFile.getPath(), this);
                        // packageName is null when the archive could not be parsed, so such files
                        // are dropped.
                        if (item.packageName != null && !packageNames.contains(item.packageName)) {
                            mApkItems.add(item);
                        }
                    }
                }
            }
            // Same scan and filter for a fixed subdirectory of external storage.
            File dir = new File(Environment
                    .getExternalStorageDirectory(), "tencent/tassistant/apk/");
            File[] apkDirFiles = dir.listFiles();
            if (apkDirFiles != null) {
                for (File apkFile : apkDirFiles) {
                    if (apkFile.exists() && apkFile.getPath().toLowerCase().endsWith(".apk")) {
                        ApkItem item = new ApkItem(apkFile.getPath(), this);
                        if (item.packageName != null && !packageNames.contains(item.packageName)) {
                            mApkItems.add(item);
                        }
                    }
                }
            }
        }
    }

    MyBroadcastReceiver receiver;

    private class MyBroadcastReceiver extends BroadcastReceiver {
        final String ACTION_PACKAGE_ADDED = "com.tencent.sandbox.PACKAGE_ADDED";
        final String ACTION_PACKAGE_REMOVED = "com.tencent.sandbox.PACKAGE_REMOVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive, action: " + intent.getAction());
            if (ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                try {
                    PackageManager packageManager = getPackageManager();
                    String packageName = intent.getData().getAuthority();
                    PackageInfo info = PluginManagerProxy.getProxy().getPackageInfo(packageName, 0);
                    ApkItem item = new ApkItem(packageManager, info);
                    // Removes any row with the same package before appending. The loop breaks
                    // right after the remove, so the for-each iterator never advances over the
                    // changed list.
                    for (ApkItem temp : mApkItems) {
                        if (TextUtils.equals(temp.packageName, item.packageName)) {
                            mApkItems.remove(temp);
                            break;
                        }
                    }
                    mApkItems.add(item);
                    adapter.notifyDataSetChanged();
                    Log.d(TAG, "install" + info.packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // 解析后获得plugin
                String packageName = intent.getData().getAuthority();
                Log.d(TAG, "unInstall: " + packageName);
                // Removal reruns refresh, which rebuilds the whole list instead of deleting one
                // row.
                refresh();
            }
        }

        void registerReceiver(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_PACKAGE_ADDED);
            filter.addAction(ACTION_PACKAGE_REMOVED);
            // Once a data scheme is set, only intents whose data URI uses the package scheme
            // match; intents without data are filtered out.
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
        }

        void unregisterReceiver(Context context) {
            context.unregisterReceiver(this);
        }
    }
}
