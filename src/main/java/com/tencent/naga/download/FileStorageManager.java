/*
 * Maps a folder name to a directory under the app's external files folder and creates that
 * directory on demand. When external storage is unavailable, or the folder cannot be made, it
 * falls back to a relative sdcard path. init must be called before getDownloadPath, because
 * mContext is read there.
 */
package com.tencent.naga.download;

import android.content.Context;
import android.util.Log;

import com.tencent.naga.CommonParams;

import java.io.File;

public class FileStorageManager {
    private static final String TAG = "";
    Context mContext;


    /**
     * The path is relative, so it resolves against the process working directory. An appId of 7,
     * for example, gives "sdcard/7/filesdk/files".
     */
    private String getBackupDownloadPath(){
        if (CommonParams.appId > 0L) {
            return "sdcard/" + CommonParams.appId + "/filesdk/files";
        } else {
            return "sdcard/filesdk/files";
        }
    }

    public String getDownloadPath(String pluginDownloadPath) {

        File pluginFilesDir = this.mContext.getExternalFilesDir(null);
        if (pluginFilesDir == null) {
            Log.i(TAG, "getDownload root fail,use back-up dir");
            pluginFilesDir = new File(getBackupDownloadPath());
            if (!pluginFilesDir.exists()) {
                pluginFilesDir.mkdirs();
            }
        }
        // mkdir creates only the last level, so a child folder is made only when its parent
        // already exists.
        pluginFilesDir = new File(pluginFilesDir.getPath() + "/" + pluginDownloadPath);
        if (!pluginFilesDir.exists()) {
            boolean result = pluginFilesDir.mkdir();
            // Another download thread may have made the folder a moment before. The back-up path
            // keeps the folder's own name, so tags and their backups never share one folder.
            if (!result && !pluginFilesDir.exists()) {
                pluginFilesDir = new File(getBackupDownloadPath() + "/" + pluginDownloadPath);
            }
        }
        // The fallback path chosen above is returned without being created.
        return pluginFilesDir.getAbsolutePath();

    }


    public void init(Context context) {
        this.mContext = context;
    }


}
