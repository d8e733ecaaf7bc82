/*
 * Stand-in for the sandbox engine's entry class. Being compiled in, it also tells
 * ClassLoaderUtils.hasLocalDex that the engine is present, so no dex is copied or hooked.
 */
package com.tencent.sandbox;

import android.content.Context;

import com.tencent.sandbox.pm.PluginManager;

public class PluginHelper {
    private static final PluginHelper sInstance = new PluginHelper();

    public static PluginHelper getInstance() {
        return sInstance;
    }

    /** The real engine hooks the process here; the stand-in has nothing to hook. */
    public void applicationAttachBaseContext(Context base) {
    }

    public void applicationOnCreate(Context context) {
        PluginManager.getInstance().init(context);
    }
}
