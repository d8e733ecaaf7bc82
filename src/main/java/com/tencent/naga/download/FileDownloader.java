/*
 * Downloads update files into one folder per tag. download rewrites the URL to https and moves
 * work to a background thread. There, runImpl resolves the tag folder and rejects file names that
 * resolve outside it. checkFile then reuses an existing file whose MD5 matches, and otherwise
 * downloadFile hands off to the custom downloader or to DefaultDownloader. Separately, a sibling
 * folder named after the tag id plus "backup" can be filled, restored or discarded, and
 * deleteOtherFile removes files that are not in the current update list.
 */
package com.tencent.naga.download;

import android.content.Context;
import android.util.Log;

import com.tencent.naga.ICustomDownload;
import com.tencent.naga.ICustomDownloadListener;
import com.tencent.naga.INagaListener;
import com.tencent.naga.bean.NagaFile;
import com.tencent.naga.bean.UpdateFile;
import com.tencent.naga.thread.MultiThreadManager;
import com.tencent.naga.util.FileUtils;
import com.tencent.naga.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class FileDownloader extends BaseFileDownload {
    private static final String TAG = "FileDownloader";

    public FileDownloader(Context context,ICustomDownload customDownload) {
        super(context, customDownload);
    }

    /**
     * The copy goes from dirPath into backupDirPath, which is the reverse of this method's
     * parameter order.
     */
    private void backUpDir(String backupDirPath, String dirPath) {
        FileUtils.copyDirectiory(dirPath, backupDirPath);

    }

    /**
     * An existing file with a matching MD5 is reported as a success without any network call.
     * updateListener is called without a null check here, so it must be non-null.
     */
    private void checkFile(String url, String tagDirPath, String filePath, final UpdateFile updateFile, INagaListener updateListener) throws JSONException {


        final NagaFile nagaFile = new NagaFile();
        nagaFile.setDirPath(tagDirPath);
        nagaFile.setFilePath(filePath);
        nagaFile.setMd5(updateFile.getMd5());
        nagaFile.setFileName(updateFile.getFilename());

        File file = new File(filePath);
        if (file.exists()) {
            if (BaseFileDownload.checkMd5(filePath, updateFile.getMd5())) {
                updateListener.onDownloadSuccess(updateFile.getTagid(), nagaFile);
                return;

            } else {
                // A stale or partial file is removed so the download writes into a fresh file.
                file.delete();
            }

        }
        downloadFile(url, updateFile.getMd5(), tagDirPath, filePath, updateFile, updateListener, nagaFile);

    }

    /**
     * pluginListener adapts the custom downloader's tag-free callbacks to the INagaListener,
     * adding the tag id and nagaFile to each call.
     */
    private void downloadFile(String url, final String md5, String tagDirPath, final String filePath, final UpdateFile updateFile, final INagaListener bridgeDownloadListener, final NagaFile nagaFile) {
        ICustomDownloadListener pluginListener = new ICustomDownloadListener() {
            @Override
            public void onDownloadStart() {
                bridgeDownloadListener.onDownloadStart(updateFile.getTagid(), nagaFile);
            }

            @Override
            public void onDownloadProcess(long downLoadFileSize, long fileSize) {
                bridgeDownloadListener.onDownloadProcess(updateFile.getTagid(), nagaFile, downLoadFileSize, fileSize);
            }

            @Override
            public void onDownloadSuccess() throws JSONException {
                Log.d(TAG, "HostDownloader下载SDK成功");
                if (BaseFileDownload.checkMd5(filePath, md5)) {
                    bridgeDownloadListener.onDownloadSuccess(updateFile.getTagid(), nagaFile);
                } else {
                    Log.d(TAG, "md5校验失败！");
                    new File(filePath).delete();
                    bridgeDownloadListener.onDownloadError(updateFile.getTagid(), nagaFile, DC_CHECK_MD5_FAIL, "md5校验失败");
                }
            }

            @Override
            public void onDownloadError(int code, String msg) {
                bridgeDownloadListener.onDownloadError(updateFile.getTagid(), nagaFile, code, msg);
            }
        };


        // Without a custom downloader, DefaultDownloader runs on this same worker thread and
        // reports straight to bridgeDownloadListener with its own MD5 check, so pluginListener
        // goes unused.
        if (mICustomDownload == null) {
            DefaultDownloader.download(url, filePath, tagDirPath,md5, updateFile, bridgeDownloadListener);

        } else {
            mICustomDownload.download(url, filePath,tagDirPath, null, pluginListener);
        }

    }


    private void runImpl(String url, UpdateFile updateFile, INagaListener updateListener) throws JSONException {
        // The tag id is used as the folder name; for example, tag 42 maps to a folder named "42"
        // under the download root.
        String tagDirPath = mPluginStorageMgr.getDownloadPath(String.valueOf(updateFile.getTagid()));
        if (StringUtil.isEmpty(tagDirPath)) {
            NagaFile nagaFile = new NagaFile();
            nagaFile.setFileName(updateFile.getFilename());
            updateListener.onDownloadError(updateFile.getTagid(), nagaFile, DC_GET_FILEDIR_FAIL, "get path fail");
            return;
        }

        // The file name comes from the update record, so it is joined and then checked. A name
        // like "../43/x" resolves outside the tag folder and is reported as DC_GET_FILEDIR_FAIL.
        String path = tagDirPath + "/" + updateFile.getFilename();
        if (!isInsideDir(tagDirPath, path)) {
            NagaFile nagaFile = new NagaFile();
            nagaFile.setFileName(updateFile.getFilename());
            updateListener.onDownloadError(updateFile.getTagid(), nagaFile, DC_GET_FILEDIR_FAIL, "get path fail");
            return;
        }
        checkFile(url, tagDirPath, path, updateFile, updateListener);

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops "/root/42" from matching "/root/420/x", and it also rejects a file path equal to the
     * folder itself, such as one built from an empty file name. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String file = new File(filePath).getCanonicalPath();
            return file.startsWith(dir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "resolve path error, e=" + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The backup is a sibling folder named after the tag id plus "backup", for example "42backup".
     * getDownloadPath creates both folders if they are missing.
     */
    public void backUpDir(String tagId) {
        //把原来文件夹内容备份到另一个文件夹
        String dirPath = mPluginStorageMgr.getDownloadPath(tagId);
        String dirPathBackup = mPluginStorageMgr.getDownloadPath(tagId + "backup");
        backUpDir(dirPathBackup, dirPath);
    }

    public void deleteBackUpDir(String tagId) {
        String dirPathBackup = mPluginStorageMgr.getDownloadPath(tagId + "backup");
        File backupDir = new File(dirPathBackup);
        FileUtils.deleteDirWithFile(backupDir);
    }


    /**
     * deleteDirWithFile runs on the current tag folder, and then the backup is renamed onto its
     * path. The result is renameTo's, and if it is false, the tag folder has already been cleared.
     */
    public boolean revertBackUpDir(String tagId) {
        String dirPathBackup = mPluginStorageMgr.getDownloadPath(tagId + "backup");
        File backupDir = new File(dirPathBackup);

        File tagDir = new File(mPluginStorageMgr.getDownloadPath(tagId));
        FileUtils.deleteDirWithFile(tagDir);

        return backupDir.renameTo(tagDir);

    }


    //对于目录删除全部文件进行删除
    public void deleteTagDir(String tagId) {
        // getDownloadPath creates the folder if it is missing, just before it is deleted.
        String dirPath = mPluginStorageMgr.getDownloadPath(tagId);
        File tagDir = new File(dirPath);
        FileUtils.deleteDirWithFile(tagDir);

    }


    //清楚不相关的文件
    public void deleteOtherFile(String tagId, HashMap<String, UpdateFile> updateFiles) {
        // Files are matched only by name against the filename of each map value; the keys are
        // ignored. Only top-level entries are listed, and File.delete fails on a folder that still
        // has contents.
        String tagDirPath = mPluginStorageMgr.getDownloadPath(tagId);

        if (StringUtil.isNotEmpty(tagDirPath)) {
            File tagDir = new File(tagDirPath);
            File[] listFiles = tagDir.listFiles();
            if (listFiles != null && listFiles.length > 0) {

                for (File listFile : listFiles) {
                    boolean find = false;
                    Set<Map.Entry<String, UpdateFile>> entries = updateFiles.entrySet();
                    for (Map.Entry<String, UpdateFile> entry : entries) {
                        UpdateFile value = entry.getValue();
                        if (listFile.getName().equals(value.getFilename())) {
                            find = true;
                            break;
                        }

                    }

                    if (!find) {
                        listFile.delete();
                        Log.d(TAG, "删除不相干文件：" + listFile.getName());

                    }

                }

            }

        }

    }


    public void download(final UpdateFile updateFile, final INagaListener updateListener) {
        String url = updateFile.getUrl();

        if (url.startsWith("https") == false) {
            //把http地址修改为https地址
            url = url.replace("http://", "https://");
        }
        final String finalUrlHttps = url;
        // All file and network work, and every listener callback, runs on the thread
        // MultiThreadManager uses rather than on the caller's thread.
        MultiThreadManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runImpl(finalUrlHttps, updateFile, updateListener);

                } catch (Exception e) {
                    // This catches anything runImpl throws, including a JSONException thrown by a
                    // listener callback. It reports DC_DOWNLOAD_FAIL with a NagaFile that carries
                    // only the md5 and the file name.
                    Log.e(TAG, "下载SDK，出现异常 e = " + Log.getStackTraceString(e));
                    if (updateListener != null) {
                        NagaFile nagaFile = new NagaFile();
                        nagaFile.setMd5(updateFile.getMd5());
                        nagaFile.setFileName(updateFile.getFilename());
                        updateListener.onDownloadError(updateFile.getTagid(), nagaFile, DC_DOWNLOAD_FAIL, "下载SDK，出现异常 e = " + e.toString());
                    }
                }


            }
        });


    }

}
