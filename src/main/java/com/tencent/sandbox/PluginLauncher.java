/*
 * A ContentProvider that acts as the launch entry point. The static helpers pack a command into a
 * Bundle and call this provider through the authority packageName + ".sandbox.launcher". call()
 * then returns the plugin manager binder for "getPluginManager", or routes "dispatchEvent" by the
 * Bundle's "cmd" key to a launch or IPC handler. The query, insert, update and delete methods do
 * nothing. Launch outcomes come back as Bundles holding result_code and result_message.
 */
package com.tencent.sandbox;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.helper.compat.BundleCompatProxy;
import com.tencent.helper.compat.ContentProviderCompat;
import com.tencent.helper.pipe.PipeSenderProxy;
import com.tencent.sandbox.pm.IPluginManagerImpl;
import com.tencent.sandbox.pm.PluginManager;
import com.tencent.sandbox.stub.PluginManagerProxy;
import com.tencent.sandbox.util.ClassLoaderUtils;
import com.tencent.sandboxbase.exception.ActivityException;
import com.tencent.sandboxloader.BuildConfig;

import java.util.HashMap;
import java.util.List;

/**
 * 作为插件的入口，提供在宿主App中启动插件里的activity
 */
public class PluginLauncher extends ContentProvider {

    public static final String TAG = "PluginLauncher";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public static void init(Context context){
        PluginManager.getInstance().init(context);
    }

    @Override
    public boolean onCreate() {
        // A provider's onCreate runs before Application.onCreate, so the dex is loaded early in
        // process start.
        ClassLoaderUtils.loadDex(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }


    private static Bundle launchByProvider(Context context, Bundle paramsBundle) {
        // The authority is built from the caller's own package, so it reaches this app's provider
        // only if the manifest declares that authority.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".sandbox.launcher");
        // The method name must match the "dispatchEvent" branch in call().
        return ContentProviderCompat.call(context,uri, "dispatchEvent", null, paramsBundle);
    }

    public static Bundle startActivity(Context context,String packageName){
        Bundle paramBundle = new Bundle();
        paramBundle.putString("cmd", "startActivity");
        paramBundle.putString("pkgName",packageName);
        return launchByProvider(context,paramBundle);
    }

    /**
     * When msdkData is non-empty, the receiving handler launches a data-URI intent instead of the
     * package's launch intent.
     */
    public static Bundle startActivity(Context context,String packageName,String msdkData){
        Bundle paramBundle = new Bundle();
        paramBundle.putString("cmd","startActivity");
        paramBundle.putString("pkgName",packageName);
        paramBundle.putString("msdkData",msdkData);
        return launchByProvider(context,paramBundle);
    }

    /**
     * Returns true only when taskId appears among the running tasks. On API 21 and later,
     * getRunningTasks reports only the caller's own tasks.
     */
    private boolean ensureTaskExist(ActivityManager am,final int taskId){
        if(am == null)
            return false;

        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(Integer.MAX_VALUE);
        boolean ret = false;

        //判断task是否存在
        for(ActivityManager.RunningTaskInfo task : taskInfos){
            if(task.id == taskId){
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Fire-and-forget: the provider's reply is discarded. The map goes in as a Serializable, so
     * its values must be serializable as well.
     */
    public static void sendIPCEvent(Context context, String packageName, int eventType, HashMap hashMap){
        Bundle bundle = new Bundle();
        bundle.putString("cmd","bindService");
        bundle.putString("pkgName", packageName);
        bundle.putInt("event", eventType);
        bundle.putSerializable("map",hashMap);
        launchByProvider(context,bundle);
    }

    /**
     * Filled lazily on the first launch and then shared by every instance.
     */
    private static ActivityManager sManager = null;

    /**
     * Result codes, in the order they are checked: 503 when the package has no launch intent, 502
     * when PluginManager is not connected, 501 when the intent is null or resolves to nothing, 500
     * on success. An ActivityException substitutes its own code.
     */
    private Bundle handleStartActivity(Bundle b){
        //用来启动activity的intent
        Intent intent = null;
        //需要启动的app的包名
        String packageName = b.getString("pkgName");
        String msdkData = b.getString("msdkData");
        // A non-empty msdkData takes priority. packageName is then used only for the task lookup
        // below.
        if(TextUtils.isEmpty(msdkData)){
            if(!TextUtils.isEmpty(packageName)){
                //获取该包的启动intent
                intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if(intent == null){
                    return buildResultBundle(503,"没有找到启动 "+packageName+" 的启动activity");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else{
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(msdkData));
            if(BuildConfig.DEBUG){
                Log.e(TAG,"the msdk data-->"+msdkData);
            }

        }


        int result = -1;

        // Connection is checked before the intent, so a null intent with the manager down still
        // yields 502, not 501.
        if(!PluginManager.getInstance().isConnected()){
            return buildResultBundle(502,"PluginManagerService没有运行，启动失败");
        }else if(intent == null || !isIntentAvailable(intent)){
            return buildResultBundle(501,"没有找到可以处理该Intent的Activity");
        }else{
            //查找已运行的task
            IPluginManagerImpl pm = PluginManagerService.getPluginPackageManager(getContext());
            // A negative value means no task is recorded for this package.
            result = pm.getTaskRecord(packageName);
            if(sManager == null){
                sManager  = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            }
            // Example: getTaskRecord returns 12 and task 12 is still running, so task 12 is
            // brought forward with code 500 and no new activity is started.
            if(result>=0 && sManager!=null && ensureTaskExist(sManager,result)){
                sManager.moveTaskToFront(result, 0);
                Log.d(TAG, "move to: " + result);
                return buildResultBundle(500,"启动成功");
            }else{
                //启动沙箱里的activity
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                if(intent!=null){
                    // Below API 21 the older flag is used, and NEW_DOCUMENT from API 21 on, so
                    // each launch gets its own task entry.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }else{
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    }
                }
                Log.d(TAG, "start new: " + packageName);

                try{
                    getContext().startActivity(intent);
                }catch (ActivityException e){
                    return buildResultBundle(e.getErrorCode(),e.getErrorMsg());
                }

                return buildResultBundle(500,"启动成功");
            }
        }
    }

    /**
     * 是否存在可以处理该intent的activity
     */
    public boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getContext().getPackageManager();
        // The intent counts as available when at least one activity resolves for it.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_ALL);
        return list.size() > 0;
    }


    /**
     * These two keys are what callers of startActivity read from the returned Bundle.
     */
    private Bundle buildResultBundle(int code, String msg){
        Bundle b = new Bundle();
        b.putInt("result_code",code);
        b.putString("result_message",msg);
        return b;
    }


    private void handleBindService(Bundle extras) {
        // -1 marks a missing event, in which case nothing is sent.
        int pipeType = extras.getInt("event",-1);
        String packageName = extras.getString("pkgName");
        HashMap map = (HashMap)extras.getSerializable("map");
        if(pipeType!= -1){
            // The event is sent with the host context held by PluginManagerProxy, not with this
            // provider's context.
            PipeSenderProxy.getProxy().sendIPCEvent(PluginManagerProxy.getProxy().getHostContext(),packageName, pipeType, map);
        }

    }
    /**
     * With null extras or an unknown cmd, nothing happens and null is returned. bindService also
     * returns null.
     */
    private Bundle dispatchEvent(Bundle extras) {
        String cmd = "";
        if(extras!=null){
            cmd = extras.getString("cmd");
        }
        if("startActivity".equals(cmd)){
            return handleStartActivity(extras);
        }else if("bindService".equals(cmd)){
            handleBindService(extras);
        }
        return null;
    }
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("getPluginManager".equals(method)) {
            Bundle bundle = new Bundle();
            // The client reads the binder back from the "_binder_" key. It is the same
            // process-wide instance every time.
            BundleCompatProxy.putBinder(bundle,"_binder_", IPluginManagerImplProxy.getPluginPackageManagerProxy(getContext()));
            return bundle;
        }
        if ("dispatchEvent".equals(method)) {
            return dispatchEvent(extras);
        }

        // Unrecognised methods get a null Bundle.
        return null;
    }
}
