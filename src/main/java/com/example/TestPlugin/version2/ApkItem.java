/*
 * Holds one row of the plugin list: display name, package name, version, file path and whether the
 * sandbox already has the package installed. One constructor fills it from a PackageInfo reported
 * as installed. The other reads an APK archive on disk and resolves its label through resources
 * built straight from that archive.
 */
package com.example.TestPlugin.version2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class ApkItem {


    /**
     * Installed entries keep filePath and version null; flag is 0 in both constructors.
     */
    public ApkItem(PackageManager packageManager, PackageInfo info) {
        this.name = packageManager.getApplicationLabel(info.applicationInfo).toString();
        this.packageName = info.packageName;
        this.flag = 0;
        this.isInstalled = true;
    }

    public ApkItem(String path, Context context) {
        this.filePath = path;

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
        // Not a readable APK (corrupt or partly downloaded): packageName stays null, loadLocal skips it.
        if (packageInfo == null) {
            return;
        }

        // Provisional label from the PackageManager; it stays if the archive's own resources
        // cannot supply one.
        name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        packageName = packageInfo.packageName;
        version = packageInfo.versionName;
        flag = 0;
        // 根据apk路径中获取资源
        try {
            // If labelRes is 0 or not found, getString throws. The exception is caught, and the
            // label set above remains.
            Resources res = getResources(context, path);
            if( res!=null ) {
                name = res.getString(packageInfo.applicationInfo.labelRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isInstalled = false;
    }

    // 解析外部apk资源
    public static Resources getResources(Context context, String dexPath) throws Exception {
        // 获取assetMgr
        Class<?> assetMgrCls = Class.forName("android.content.res.AssetManager");
        // Builds an AssetManager by reflection with its no-arg constructor and adds the archive
        // path through addAssetPath. It then wraps that in a Resources that borrows the host's
        // display metrics and configuration, so resource ids from the archive resolve against the
        // archive's own tables.
        Constructor<?> assetMgrCtor = assetMgrCls.getConstructor((Class[]) null);
        Object assetMgr = assetMgrCtor.newInstance((Object[]) null);
        // 添加插件main apk路径为资源path
        Method assetMgrAddPathMtd = assetMgrCls.getDeclaredMethod("addAssetPath", String.class);
        assetMgrAddPathMtd.invoke(assetMgr, dexPath);

        Resources superResources = context.getResources();
        return Resources.class.getConstructor(assetMgr.getClass(), superResources.getDisplayMetrics().getClass(), superResources.getConfiguration().getClass())
                .newInstance(assetMgr, superResources.getDisplayMetrics(), superResources.getConfiguration());
    }

    boolean isInstalled;
    String filePath;
    String packageName;
    String name;
    String version;
    int flag;
}
