/*
 * Fetches a URL into a local file over a plain URLConnection on the calling thread. It reports
 * start, cumulative progress, and then either success or an error to an optional listener keyed by
 * the update's tag id. Success is reported only after the written file's MD5 matches the expected
 * value.
 */
package com.tencent.naga.download;

import android.util.Log;

import com.tencent.naga.INagaListener;
import com.tencent.naga.bean.NagaFile;
import com.tencent.naga.bean.UpdateFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DefaultDownloader {
    public static final String TAG = "DefaultDownloader";


    /**
     * updateFile must be non-null, because it is read before the try block. The parent folder of
     * path must already exist, or createNewFile throws and the call ends with DC_DOWNLOAD_FAIL.
     */
    public static void download(String strURL,
                                String path,
                                String dirPath,
                                String md5,
                                UpdateFile updateFile,
                                INagaListener downloadListener) {
        // One NagaFile is built up front so start, progress, success and error callbacks all
        // receive the same description of the target.
        NagaFile nagaFile = new NagaFile();
        nagaFile.setDirPath(dirPath);
        nagaFile.setFilePath(path);
        nagaFile.setMd5(md5);
        nagaFile.setFileName(updateFile.getFilename());

        File file = new File(path);
        URLConnection conn = null;
        OutputStream stream = null;
        InputStream is = null;
        try {
            URL url = new URL(strURL);
            conn = url.openConnection();
            // Caches are bypassed so each call reads fresh bytes from the server.
            conn.setUseCaches(false);
            is = conn.getInputStream();

            file.createNewFile();
            // getContentLength gives -1 when the server sends no length, so listeners may receive
            // -1 as the total in progress callbacks.
            int fileSize = conn.getContentLength();
            int downLoadFileSize = 0;
            // An 8 KiB buffer is used, and each write copies only readLength bytes, so a short
            // final read is not padded.
            byte[] temp = new byte[8 * 1024];
            int readLength;

            stream = new FileOutputStream(path);
            if (downloadListener != null) {
                downloadListener.onDownloadStart(updateFile.getTagid(), nagaFile);
            }
            while ((readLength = is.read(temp)) != -1) {
                stream.write(temp, 0, readLength);
                downLoadFileSize += readLength;
                if (downloadListener != null) {
                    // Progress is cumulative and is sent after each chunk. For a 20000-byte file
                    // read in full chunks, the listener sees 8192, 16384 and then 20000.
                    downloadListener.onDownloadProcess(updateFile.getTagid(), nagaFile, downLoadFileSize, fileSize);
                }
            }

            if (BaseFileDownload.checkMd5(path, md5)) {
                if (downloadListener != null) {
                    downloadListener.onDownloadSuccess(updateFile.getTagid(), nagaFile);
                }
            } else {
                Log.d(TAG, "md5校验失败！");
                // Deleting the mismatched file means a later attempt starts from scratch instead
                // of finding a bad copy on disk.
                file.delete();
                if (downloadListener != null) {
                    downloadListener.onDownloadError(updateFile.getTagid(), nagaFile, BaseFileDownload.DC_CHECK_MD5_FAIL, "md5校验失败");
                }
            }
        } catch (Exception e) {
            // Any failure lands here with DC_DOWNLOAD_FAIL, including a malformed URL, a network
            // error or file creation. A partly written file stays on disk, and
            // FileDownloader.checkFile deletes it on the next attempt when its MD5 does not match.
            Log.e(TAG, "下载SDK，出现异常 e = " + Log.getStackTraceString(e));
            if (downloadListener != null) {
                downloadListener.onDownloadError(updateFile.getTagid(), nagaFile, BaseFileDownload.DC_DOWNLOAD_FAIL, "下载SDK，出现异常 e = " + e.toString());
            }
        } finally {
            // Each stream is closed in its own try, so an error closing the output stream still
            // lets the input stream close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "download error, e=" + Log.getStackTraceString(e));
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "download error, e=" + Log.getStackTraceString(e));
                }
            }
        }
    }


}
