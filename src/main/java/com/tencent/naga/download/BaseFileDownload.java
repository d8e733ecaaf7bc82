/*
 * Shared base for the downloaders. It holds an optional custom downloader and a storage manager
 * bound to the given context. It also provides the MD5 check and the error codes that are passed
 * to listeners on failure.
 */
package com.tencent.naga.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.naga.ICustomDownload;
import com.tencent.naga.util.MD5;

import java.io.File;

public class BaseFileDownload {
    private static final String TAG = "BaseFileDownload";
    /**
     * Codes passed as the error code argument of onDownloadError by both FileDownloader and
     * DefaultDownloader.
     */
    protected static final int DC_DOWNLOAD_FAIL = 201;
    protected static final int DC_CHECK_MD5_FAIL = 202;
    protected static final int DC_GET_FILEDIR_FAIL = 203;
    /**
     * When this is null, FileDownloader uses DefaultDownloader instead.
     */
    ICustomDownload mICustomDownload;
    protected FileStorageManager mPluginStorageMgr;

    public BaseFileDownload(Context context,ICustomDownload customDownload) {
        this.mICustomDownload = customDownload;
        mPluginStorageMgr = new FileStorageManager();
        mPluginStorageMgr.init(context);
    }


    /**
     * Returns true only when the digest computed from the file is non-empty and equals md5Server,
     * ignoring case. A null md5Server gives false through equalsIgnoreCase, and any exception,
     * such as a missing file, is logged and also gives false.
     */
    protected static boolean checkMd5(String path,String md5Server){
        try{
            Log.d(TAG, "服务器md5值 = " + md5Server + " file = " + path);

            String md5Client = MD5.getFileMD5String(new File(path));
            Log.d(TAG, "当前下载文件的md5值 = " + md5Client + "file = " + path);
            if ((md5Client!= null) && TextUtils.isEmpty(md5Client) == false) {
                if (md5Client.equalsIgnoreCase(md5Server)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.i(TAG, "checkMd5  crash happen e = " + Log.getStackTraceString(e));
            return false;
        }

    }


}
