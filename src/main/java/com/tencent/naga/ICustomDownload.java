package com.tencent.naga;

import android.os.Bundle;

/**
 * App可自定义下载，执行完成后请回调listener
 */
public interface ICustomDownload {
    /**
     * 进行自定义下载
     * @param url      文件的url
     * @param realPath 下载的目标Path
     * @param tmpPath  下载的临时文件
     * @param extInfo  附加信息
     * @param listener 回调listener
     */
    void download(String url, String realPath, String tmpPath, Bundle extInfo, ICustomDownloadListener listener);
}
