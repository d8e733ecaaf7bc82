/*
 * Makes a sandbox dex available and merges it into the app's class loader, tracking progress in a
 * shared state flag and telling a registered callback the outcome. fetchDex stages the file: if
 * the marker class com.tencent.sandbox.PluginHelper already resolves it succeeds at once;
 * otherwise it copies sandbox.dex from assets into a private directory, and falls back to a
 * NagaSdk network request if the copy fails. loadDex then hooks the staged file into the class
 * loader through DexUtils. Readiness is judged only by whether the marker class resolves
 * afterwards.
 */
package com.tencent.sandbox.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.naga.INagaListener;
import com.tencent.naga.NagaSdk;
import com.tencent.naga.bean.NagaFile;
import com.tencent.sandboxbase.DynamicHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;

public class ClassLoaderUtils {

    /**
     * Holds a single listener: a later setLoadCallback replaces the earlier one, and notifyFinish,
     * loadDex and setLoadCallback all read it without locking.
     */
    private static LoadCallback sLoadCallback;
    public static final String TAG = "ClassLoaderUtils";

    private static boolean DEBUG = false;

    private static final String DEX_PATH = "dex";
    private static final String OPT_DEX_PATH = "opt_dex";
    private static final String DEX_NAME = "sandbox.dex";

    /**
     * UN_INIT holds before any fetch or load. LOADING is set as soon as either one starts. READY
     * is set only through notifyFinish.
     */
    public static final int UN_INIT= 601;
    public static final int LOADING = 602;
    public static final int READY = 600;

    /**
     * volatile, so getState sees another thread's latest write without taking a lock; setState
     * additionally serializes writers on the class monitor.
     */
    private static volatile int state = UN_INIT;




    public static int getState(){
        return state;
    }

    private static void setState(int loadState){
        synchronized (ClassLoaderUtils.class){
            state = loadState;
        }
    }

    /**
     * Returns the copy's absolute path on success or an empty string on failure, which fetchDex
     * treats as the signal to try the network. The target, sandbox.dex inside the "dex" getDir
     * directory, is the same path loadDex rebuilds.
     */
    private static String copyFromAssets2Private(Context context) {
        File file = new File( context.getDir(DEX_PATH, Context.MODE_PRIVATE),  DEX_NAME);
        // Both streams are closed on every path, an IOException's included.
        try (BufferedInputStream in =  new BufferedInputStream(context.getAssets().open(DEX_NAME));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
             byte []bytes = new byte[1024];
             int len = -1;
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
            // bytes.
            while((len = in.read(bytes, 0, 1024)) > 0){
                out.write(bytes, 0, len);
            }
        } catch (IOException e) {

            Log.d(TAG , "copy fail"+e.getMessage());
            return "";
        }

        return file.getAbsolutePath();
    }

    /**
     * Reports success. loadDex reaches here only when the dex classes are reachable.
     */
    private static void notifyFinish(){
        setState(READY);
        if(sLoadCallback != null){
            sLoadCallback.onFinish(true);
        }
    }

    public interface LoadCallback{
        void onFinish(boolean isSucc);
    }

    public static void setLoadCallback(LoadCallback callback){
        sLoadCallback = callback;
        // A callback set after loading has finished fires at once. One set earlier fires later
        // from notifyFinish.
        if(getState() == READY && sLoadCallback != null){
            sLoadCallback.onFinish(true);
        }
    }

    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    /**
     * The marker class is the only readiness test. Any Exception from Class.forName, such as
     * ClassNotFoundException, counts as absent.
     */
    public static boolean hasLocalDex(){
        try {
            Class.forName("com.tencent.sandbox.PluginHelper");
            return true;
        }catch (Exception e){
            return false;
        }
    }
    private static  void onCallbackSucc(FetchCallback callback) {
        if(callback != null){
            callback.onFinish(true, "from asset");
        }
    }
    private static void fetchFromNetwork(final FetchCallback callback) {
        Log.d(TAG, "start request");

        // Each file's outcome reaches the callback once, as true on success or false on error,
        // with the tag id as the tip. Update events are only logged.
        NagaSdk.getInstance().requestFiles(1000L, new INagaListener() {
            @Override
            public void onDownloadError(String tagId, NagaFile nagaFile, int errorCode, String errorMessage) {
                Log.d(TAG, "onDownloadError: "+tagId);

                if(callback != null){
                    callback.onFinish(false, tagId);
                }
            }

            @Override
            public void onDownloadProcess(String tagId, NagaFile nagaFile, long current, long total) {

            }

            @Override
            public void onDownloadStart(String tagId, NagaFile nagaFile) {
                Log.d(TAG, "onDownloadStart: "+tagId);
            }

            @Override
            public void onDownloadSuccess(String tagId, NagaFile nagaFile) throws JSONException {
                if(callback != null){
                    callback.onFinish(true, tagId);
                }
            }

            @Override
            public void onUpdateError(String tagId, int errorType, int cgiErrorCode, String errorMessage) {
                Log.d(TAG, "onUpdateError");
            }

            @Override
            public void onUpdateSuccess(int updateType, String tagId, List<NagaFile> nagaFiles) {
                Log.d(TAG, "onUpdateSuccess");
            }
        });
    }

    public static void syncBuildConfig(String authority, String fileAuthority){
        DynamicHelper.AUTHORITY_NAME = authority;
        DynamicHelper.FILE_PROVIDER_AUTHORITY_NAME = fileAuthority;
    }

    public interface FetchCallback{
        void onFinish(boolean isSucc, String tips);
    }

    /**
     * fetchDex sets LOADING but never READY; only loadDex can reach READY. If the marker class
     * already resolves or the asset copy succeeds, the callback gets true with the tip "from
     * asset".
     */
    public static void fetchDex(Context context, final FetchCallback callback) {
        setState(LOADING);
        if(hasLocalDex()){
            onCallbackSucc(callback);
            return;
        }
        String path = ClassLoaderUtils.copyFromAssets2Private(context);
        if(TextUtils.isEmpty(path)){
            fetchFromNetwork(callback);
        }else{
            onCallbackSucc(callback);
        }
    }

    /**
     * Rebuilds the staged path and adds the "opt_dex" directory for DexClassLoader's optimized
     * output. Hook failures are only logged, because the marker-class check that follows decides
     * the outcome.
     */
    public static void loadDex(Context context){
        setState(LOADING);
        if(hasLocalDex()){
            notifyFinish();
            return;
        }

        // merge the private dex into the current class loader
        try {
            String path = context.getDir(DEX_PATH, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + DEX_NAME;
            String optPath = context.getDir(OPT_DEX_PATH, Context.MODE_PRIVATE).getAbsolutePath();
            Log.d(TAG, "path: "+path+"   /  "+optPath);
            DexUtils.hookClassLoader(path, optPath);
        } catch (Exception e) {
            Log.d(TAG, "hoo dex fail"+e.getMessage());
        }
        // A missing or corrupt dex, or a failed hook, leaves the classes unreachable: the state
        // stays LOADING, not READY, and the callback hears of the failure.
        if(!hasLocalDex()){
            if(sLoadCallback != null){
                sLoadCallback.onFinish(false);
            }
            return;
        }
        notifyFinish();
    }

}
