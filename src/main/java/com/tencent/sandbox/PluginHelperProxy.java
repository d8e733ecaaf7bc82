/*
 * An eagerly created singleton that forwards Application lifecycle calls to PluginHelper. Its
 * attach step calls Reflection.unseal first, so applicationAttachBaseContext must run before
 * applicationOnCreate.
 */
package com.tencent.sandbox;

import android.content.Context;

import me.weishu.reflection.Reflection;

/**
 * 辅助类，在attachBaseContext时解除反射的限制
 */
public class PluginHelperProxy {

    private static PluginHelperProxy sProxy = new PluginHelperProxy();

    private PluginHelperProxy(){}

    public static PluginHelperProxy getProxy() {
        return sProxy;
    }

    public void applicationAttachBaseContext(Context base) {
        // Runs before PluginHelper sees the context, so PluginHelper's setup already has the
        // reflection limits lifted.
        Reflection.unseal(base);
        PluginHelper.getInstance().applicationAttachBaseContext(base);
    }

    public void applicationOnCreate(Context context) {
        PluginHelper.getInstance().applicationOnCreate(context);
    }
}
