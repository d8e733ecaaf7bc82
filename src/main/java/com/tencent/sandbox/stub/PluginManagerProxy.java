/*
 * Exposes plugin-management operations through one proxy object created when the class loads. Each
 * method forwards its arguments unchanged to PluginManager.getInstance() and returns whatever that
 * call returns, so the proxy keeps no state of its own. Callers reach it only through getProxy.
 */
package com.tencent.sandbox.stub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tencent.sandbox.pm.PluginManager;
import com.tencent.sandboxbase.IPluginCallback;

import java.util.List;

public class PluginManagerProxy {

    /**
     * Assigned once in the static initializer below, so getProxy never returns null and every
     * caller shares this one instance.
     */
    private static PluginManagerProxy sProxy;

    /**
     * Private, so the static initializer is the only place an instance is made.
     */
    private PluginManagerProxy(){

    }

    static{
        sProxy = new PluginManagerProxy();
    }

    /**
     * Needs no locking: class initialization has finished before any caller can reach this method.
     */
    public static PluginManagerProxy getProxy(){
        return sProxy;
    }

    public void connectToService() {
        PluginManager.getInstance().connectToService();
    }

    public void deletePackage(String packageName, int flags) {
        PluginManager.getInstance().deletePackage(packageName, flags);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        return PluginManager.getInstance().getApplicationInfo(packageName, flags);
    }

    public Context getHostContext() {
        return PluginManager.getInstance().getHostContext();
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        return PluginManager.getInstance().getInstalledPackages(flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) {
        return PluginManager.getInstance().getPackageInfo(packageName, flags);
    }

    public int getPluginInstallState(String packageName) {
        return PluginManager.getInstance().getPluginInstallState(packageName);
    }

    public int getTaskId(String packageName) {
        return PluginManager.getInstance().getTaskId(packageName);
    }

    public int installPackage(String packageFilePath, int flags) {
        return PluginManager.getInstance().installPackage(packageFilePath, flags);
    }

    public boolean isConnected() {
        return PluginManager.getInstance().isConnected();
    }

    public boolean isPluginPackage(String packageName) {
        return PluginManager.getInstance().isPluginPackage(packageName);
    }

    /**
     * The sandbox-named register and unregister methods forward to PluginManager's plugin-callback
     * methods; only the names differ.
     */
    public void registerSandboxCallback(IPluginCallback callback) {
        PluginManager.getInstance().registerPluginCallback(callback);
    }

    public void unregisterSandboxCallback(IPluginCallback callback) {
        PluginManager.getInstance().unregisterPluginCallback(callback);
    }

    public void waitForConnected() {
        PluginManager.getInstance().waitForConnected();
    }

}
