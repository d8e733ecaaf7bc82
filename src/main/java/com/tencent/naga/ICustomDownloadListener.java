package com.tencent.naga;

import org.json.JSONException;

/**
 * 自定义下载的回调接口，见{@link ICustomDownload}
 */
public interface ICustomDownloadListener {
    /**
     * 开始下载
     */
    void onDownloadStart();
    /**
     * 下载成功
     * @throws JSONException
     */
    void onDownloadSuccess() throws JSONException;
    /**
     * 下载失败
     * @param errorCode
     * @param message
     */
    void onDownloadError(int errorCode, String message);
    /**
     * 下载进度回调
     * @param current
     * @param total
     */
    void onDownloadProcess(long current,long total);
}
