/*
 * Static pass-through that hands the bundle, key and binder unchanged to
 * InvokeFactory$Bundle.putBinder.
 */
package com.tencent.helper.compat;

import android.os.Bundle;
import android.os.IBinder;

import com.tencent.sandbox.hook.InvokeFactory$Bundle;

/**
 * 代理InvokeFactory$Bundle
 */
public class BundleCompatProxy {

    public static void putBinder(Bundle bundle, String key, IBinder iBinder) {
        InvokeFactory$Bundle.putBinder(bundle, key, iBinder);
    }
}
