/*
 * Singleton entry point for tag-based file updates. init must run first: it fills CommonParams and
 * builds the FileChecker that the other methods use. requestFiles remembers the tag and listener,
 * and retry later reuses them with its flag set to true.
 */
package com.tencent.naga;

import android.content.Context;

import com.tencent.naga.bean.InitParams;
import com.tencent.naga.check.FileChecker;
import com.tencent.naga.thread.MultiThreadManager;
import com.tencent.naga.util.PackageInfoHelper;

public class NagaSdk {
    private long mTagId;
    private INagaListener mUpdateListener;
    private FileChecker mChecker;

    /**
     * Holder idiom: the instance is built when getInstance first loads this class.
     */
    private static final class Holder {
        private static final NagaSdk INSTANCE = new NagaSdk();
    }

    public static NagaSdk getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 初始化
     * @param context
     * @param params
     * @param customDownload
     */
    public void init(Context context, InitParams params,  ICustomDownload customDownload) {
        CommonParams.appId = params.appId;
        CommonParams.appVersionCode = PackageInfoHelper.getAppVersionCode(context);
        CommonParams.appVersionName = PackageInfoHelper.getAppVersionName(context);
        CommonParams.uniqueId = params.uniqueId;
        // Shares the caller's map reference, so later edits to params.extras also show in
        // CommonParams.
        CommonParams.extras = params.extras;
        mChecker = new FileChecker(context, customDownload);
        MultiThreadManager.getInstance().initThreadPool();
    }

    public void onDestory() {
        mChecker.onDestory();
    }

    /**
     * 拉取文件
     */
    public void requestFiles(long tagId, INagaListener updateListener) {
        mTagId = tagId;
        mUpdateListener = updateListener;
        mChecker.checkForUpdate(tagId, updateListener, false);
    }


    /**
     * 重试文件更新
     */
    public void retry() {
        // A tagId of 0 or a null listener counts as no earlier request, so nothing is retried.
        if (mTagId == 0 || mUpdateListener == null) {
            return;
        }
        mChecker.checkForUpdate(mTagId, mUpdateListener, true);
    }

}
