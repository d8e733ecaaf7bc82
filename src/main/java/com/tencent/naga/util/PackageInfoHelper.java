/*
 * Reads this app's own PackageInfo and exposes its version code and name; when the lookup throws
 * NameNotFoundException the error is logged and the getters fall back to 0 and an empty string.
 */
package com.tencent.naga.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageInfoHelper {
    private static final String TAG = "PackageInfoHelper";

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode is an int, widened here to long.
        return info == null ? 0L : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }
}
