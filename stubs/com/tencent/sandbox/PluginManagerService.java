/*
 * Stand-in for the sandbox engine's plugin manager service: it hands out one plugin package
 * manager binder.
 */
package com.tencent.sandbox;

import android.content.Context;

import com.tencent.sandbox.pm.IPluginManagerImpl;

public class PluginManagerService {
    private static final IPluginManagerImpl sPluginPackageManager = new IPluginManagerImpl();

    public static IPluginManagerImpl getPluginPackageManager(Context context) {
        return sPluginPackageManager;
    }
}
