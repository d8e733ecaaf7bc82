/*
 * Recursive file-system helpers. copyDirectiory walks a source tree, creates target directories as
 * it goes and copies each file through copyFile, folding every result into one boolean.
 * deleteDirWithFile removes a tree bottom-up. Failures show up as a false return value or are
 * ignored, never thrown.
 */
package com.tencent.naga.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean copyDirectiory(String sourceDir, String targetDir){
        //新建目录
        File newdir = new File(targetDir);
        if (!newdir.exists()){
            newdir.mkdirs();
        }
        // 获取源文件夹当前下的文件或目录
        File[] files = (new File(sourceDir)).listFiles();
        boolean result = true;
        // An unreadable or empty source gives no files, so the method returns true with only the
        // target directory created.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // 源文件
                    File sourceFile=files[i];
                    // copyFile is evaluated before result, so one failure does not stop later
                    // files from being copied; e.g. copies returning true, false, true leave
                    // result false.
                    result = copyFile(sourceFile, new File(new File(targetDir).getAbsolutePath() + File.separator + files[i].getName())) && result;
                }
                if (files[i].isDirectory()) {
                    // 准备复制的源文件夹
                    String sourceSubDir = sourceDir + "/" + files[i].getName();
                    // 准备粘贴的目标文件夹
                    String targetSubDir = targetDir + "/" + files[i].getName();
                    // Subdirectories recurse with '/'-joined paths, and their result is combined
                    // the same way.
                    result = copyDirectiory(sourceSubDir, targetSubDir) && result;
                }
            }
        }
        return result;
    }


    /**
     * Copies in 5 KB chunks, overwriting targetFile; returns false on a read or write IOException,
     * but a failure while closing is only logged and still returns true.
     */
    public static boolean copyFile(File sourceFile,File targetFile) {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            // 新建文件输入流并对它进行缓冲
            fi = new FileInputStream(sourceFile);
            inBuff = new BufferedInputStream(fi);

            // 新建文件输出流并对它进行缓冲
            fo = new FileOutputStream(targetFile);
            outBuff = new BufferedOutputStream(fo);

            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } catch (IOException e) {
            // Returning here still runs the finally block, so streams opened before the failure
            // are closed.
            return false;
        } finally {
            // 关闭流
            if (inBuff != null)
                try {
                    inBuff.close();
                } catch (IOException e) {
                    Log.e(TAG,  Log.getStackTraceString(e));
                }
            if (outBuff != null)
                try {
                    outBuff.close();
                } catch (IOException e) {
                    Log.e(TAG,  Log.getStackTraceString(e));
                }
            if (fo != null)
                try {
                    fo.close();
                } catch (IOException e) {
                    Log.e(TAG,  Log.getStackTraceString(e));
                }
            if (fi != null)
                try {
                    fi.close();
                } catch (IOException e) {
                    Log.e(TAG,  Log.getStackTraceString(e));
                }
        }
        return true;
    }


    /**
     * 删除文件夹
     * @param dir
     */
    public static void deleteDirWithFile(File dir) {
        // Null, missing or non-directory arguments are ignored without error.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file); // 递规的方式删除文件夹
        }
        // Runs after the loop because a directory can only be deleted once it is empty.
        dir.delete();// 删除目录本身
    }

}
