/*
 * Stand-in for the sandbox engine's Bundle helper.
 */
package com.tencent.sandbox.hook;

import android.os.Bundle;
import android.os.IBinder;

public class InvokeFactory$Bundle {

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }
}
