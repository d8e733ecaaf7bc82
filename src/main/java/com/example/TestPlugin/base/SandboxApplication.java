/*
 * Boots the plugin sandbox in every process of the app. onCreate compares the current process name
 * with the package name. The main process hands its setup to a single background thread, which
 * starts NagaSdk, fetches the dex and then posts loadDex back to the main looper with the launcher
 * enabled. Every other process loads the dex at once on its own main thread and forwards the
 * application onCreate to the plugin helper instead.
 */
package com.example.TestPlugin.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tencent.naga.NagaSdk;
import com.tencent.naga.bean.InitParams;
import com.tencent.naga.report.BeaconManager;
import com.tencent.naga.report.IBeaconListener;
import com.tencent.sandbox.PluginHelperProxy;
import com.tencent.sandbox.PluginLauncher;
import com.tencent.sandbox.util.ClassLoaderUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SandboxApplication extends Application {
    /**
     * Single-thread executor, so the main-process setup runs off the main thread, one task at a
     * time.
     */
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Override
    protected void attachBaseContext(Context base) {
        // Switched on before super.attachBaseContext, so it is set before anything else in the
        // application runs.
        ClassLoaderUtils.setDEBUG(true);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Context base = getBaseContext();

        // getCurrentProcessName returns null when no running process matches this pid;
        // equalsIgnoreCase(null) is false, so such a process takes the synchronous branch.
        String processName = getCurrentProcessName(getBaseContext());
        Log.d("ClassLoaderUtils", "process Name: " + processName);
        // 首个进程
        if (getPackageName().equalsIgnoreCase(processName)) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    asyncInit(base);
                }
            });
        } else {
            loadDex(base, false);
        }
    }

    private void asyncInit(final Context base) {
        initNaga(base);

        // The callback ignores result and message, so loadDex is posted to the main thread whether
        // or not the fetch succeeded.
        ClassLoaderUtils.fetchDex(base, new ClassLoaderUtils.FetchCallback() {
            @Override
            public void onFinish(boolean result, String message) {
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadDex(base, true);
                    }
                });
            }
        });

    }

    /**
     * Walks the running app processes for the entry whose pid equals this process's pid and
     * returns its name, or null when none matches.
     */
    private static String getCurrentProcessName(Context ctx) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            try {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void initNaga(Context base) {
        InitParams initParams = new InitParams();
        initParams.appId = 0L;
        initParams.uniqueId = "1000";
        initParams.extras = new HashMap<>();

        NagaSdk.getInstance().init(base, initParams, null);

        BeaconManager.getInstance().setBeaconListener(new IBeaconListener() {
            @Override
            public void onBeaconReport(String eventCode, Map<String, String> params) {
            }
        });
    }

    /**
     * The dex load and the build-config sync both come before any PluginHelperProxy call.
     * initLauncher is true only on the main-process path, where PluginLauncher.init takes the
     * place of the applicationOnCreate forward.
     */
    private void loadDex(Context base, boolean initLauncher) {
        // 首先load dex
        ClassLoaderUtils.loadDex(base);

        // 根据业务端自定义参数，同步build-config
        ClassLoaderUtils.syncBuildConfig("com.tencent.testplugin.sandbox_stub", "com.tencent.testplugin.fileprovider");

        PluginHelperProxy.getProxy().applicationAttachBaseContext(getBaseContext());
        // 如果是主进程,则通知插件业务
        if (initLauncher) {
            PluginLauncher.init(base);
        } else {
            PluginHelperProxy.getProxy().applicationOnCreate(base);
        }
    }
}
