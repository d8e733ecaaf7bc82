/*
 * Lazily builds a single process-wide holder for the plugin package manager obtained from
 * PluginManagerService, and returns it as a Binder for cross-process handout. Double-checked
 * locking on the volatile field makes the service lookup run at most once. Only the Context passed
 * on the first call is ever used.
 */
package com.tencent.sandbox;

import android.content.Context;
import android.os.Binder;

import com.tencent.sandbox.pm.IPluginManagerImpl;

public class IPluginManagerImplProxy {
    private static volatile IPluginManagerImplProxy sProxy;


    public static Binder getPluginPackageManagerProxy(Context context){
        // Returning it as Binder relies on IPluginManagerImpl being a Binder subclass.
        return getProxy(context).getIPluginManagerImpl();
    }

    public static IPluginManagerImplProxy getProxy(Context context) {
        if (sProxy == null){
            synchronized (IPluginManagerImplProxy.class){
                if (sProxy == null){
                    sProxy = new IPluginManagerImplProxy(context);
                }
            }
        }
        return sProxy;
    }

    private IPluginManagerImplProxy(Context context) {
        mIPluginManagerImpl = PluginManagerService.getPluginPackageManager(context);
    }

    private IPluginManagerImpl mIPluginManagerImpl;

    public IPluginManagerImpl getIPluginManagerImpl() {
        return mIPluginManagerImpl;
    }

}
