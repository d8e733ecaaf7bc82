/*
 * Stand-in for the sandbox engine's plugin package manager binder. The stand-in engine keeps no
 * plugin tasks, so no task is ever found.
 */
package com.tencent.sandbox.pm;

import android.os.Binder;

public class IPluginManagerImpl extends Binder {

    public int getTaskRecord(String packageName) {
        return -1;
    }
}
