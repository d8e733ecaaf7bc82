/*
 * Stand-in for the sandbox engine's plugin callback.
 */
package com.tencent.sandboxbase;

public interface IPluginCallback {
    void onProcessDied(int uid, int pid, String packageName);
}
