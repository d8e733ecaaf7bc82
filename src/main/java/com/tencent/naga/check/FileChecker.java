/*
 * Checks a server for new versions of a tag's files, downloads them, and commits the result to a
 * local database. checkForUpdate turns away a second check while one is running, or when no
 * network is up, and then builds the request on a single background thread from the last stored
 * tag version. The response is handled tag by tag: the tag's folder is backed up, each listed file
 * is downloaded, and the tag commits only once every file in its set has succeeded. The first
 * download error for a tag reverts the backup and fails the check instead. mStatus goes back to
 * CHECKED when a request or parse fails, a tag comes back with no files, a download first fails,
 * or a tag commits.
 */
package com.tencent.naga.check;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.tencent.naga.CommonParams;
import com.tencent.naga.ICustomDownload;
import com.tencent.naga.IHttpRequestListener;
import com.tencent.naga.INagaListener;
import com.tencent.naga.INagaListener.ErrorType;
import com.tencent.naga.INagaListener.SdkError;
import com.tencent.naga.INagaListener.UpdateType;
import com.tencent.naga.bean.NagaFile;
import com.tencent.naga.bean.UpdateFile;
import com.tencent.naga.db.UpdateFileDatabaseHelper;
import com.tencent.naga.download.FileDownloader;
import com.tencent.naga.model.UpdateFilesDao;
import com.tencent.naga.network.HttpRequestHelper;
import com.tencent.naga.report.BeaconHelper;
import com.tencent.naga.report.BeaconManager;
import com.tencent.naga.report.FileDownloadStatusReportHelper;
import com.tencent.naga.util.NetBroadcastReceiver;
import com.tencent.naga.util.NetUtils;
import com.tencent.naga.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between the check thread and the download callbacks lives in mUpdateTags, countMap
 * and errorTags, each keyed by the tag id as a string.
 */
public class FileChecker {

	private static final String TAG = "FileCheck";

	Context mContext;

	/**
	 * Used only when the system property naga.check.url is unset; checkForUpdateImpl reads that
	 * property on every check.
	 */
	private static final String CONFIGURL_DEFAULT = "https://update-service.example/file/FMCheckNewFiles?";

	/**
	 * One worker thread, so queued checks build and send their requests one after another, in
	 * submission order.
	 */
	private ExecutorService mCheckSingleService = Executors.newSingleThreadExecutor();

	private NetBroadcastReceiver mNetBroadcastReceiver;
	private UpdateFilesDao mUpdateFilesDao;
	private FileDownloader mDownloader;
	/**
	 * tagid版本的update_files的集合
	 */
	private HashMap<String, HashMap<String, UpdateFile>> mUpdateTags = new HashMap<String, HashMap<String, UpdateFile>>();
    /**
     * Tags whose first download error in the current round has already been handled; updateReqBody
     * clears the whole set when a response brings a new file list.
     */
    private Set<String> errorTags = new HashSet<String>();

	/**
	 * Per tag, how many files of the current set have downloaded; onDownloadSuccess compares this
	 * against the set size to decide when to commit.
	 */
	HashMap<String, Integer> countMap = new HashMap<String, Integer>();

	/**
	 * CHECKING turns away a new checkForUpdate; NOCHECK and CHECKED both let one through.
	 */
	static enum checkState {
		NOCHECK, CHECKING, CHECKED
	}

	checkState mStatus = checkState.NOCHECK;

	/**
	 * Registers a connectivity receiver on the given context, so each instance needs exactly one
	 * onDestory call to unregister it.
	 */
	public FileChecker(Context context, ICustomDownload customDownload) {
		this.mContext = context;
		this.mDownloader = new FileDownloader(context, customDownload);
		UpdateFileDatabaseHelper databaseHelper = new UpdateFileDatabaseHelper(context);
		mUpdateFilesDao = new UpdateFilesDao(databaseHelper);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetBroadcastReceiver = new NetBroadcastReceiver();
		context.registerReceiver(mNetBroadcastReceiver, filter);
	}

	/**
	 * A null body means getReqBody has already reported its error to the listener, so nothing is
	 * sent.
	 */
	private void checkForUpdateImpl(final long tagId, final INagaListener updateListener, final boolean isRetry) {
		JSONObject reqBody = getReqBody(tagId, isRetry, updateListener);
		if (reqBody != null) {
			connectReq(tagId, reqBody, System.getProperty("naga.check.url", CONFIGURL_DEFAULT), updateListener);
		}
	}

	/**
	 * Both callbacks end a failed check the same way: a listener error, a beacon report with tag
	 * version -1, and mStatus set to CHECKED. On success, the response drives the downloads.
	 */
	private void connectReq(final long tagId, JSONObject jsonObject, final String url, final INagaListener updateListener) {
		HttpRequestHelper.connectReq(jsonObject, url, new IHttpRequestListener() {
			@Override
			public void onError(int errorType, int errorCode, String errorMsg) {
				updateListener.onUpdateError(String.valueOf(tagId), errorType, errorCode, errorMsg);
				BeaconHelper.reportCheckUpdateErrorEnd(String.valueOf(tagId), -1, errorType, errorCode, errorMsg);
				mStatus = checkState.CHECKED;
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					parseCheckNewFilesRsp(jsonObject, updateListener);
				} catch (JSONException e) {
					mStatus = checkState.CHECKED;
					updateListener.onUpdateError(String.valueOf(tagId), ErrorType.SDK_ERROR.getType(),
							SdkError.PARSE_CHECKNEWFILES_RSP_JSONEXCEPTION.getType(), Log.getStackTraceString(e));
					BeaconHelper.reportCheckUpdateErrorEnd(String.valueOf(tagId), -1, ErrorType.SDK_ERROR.getType(),
							SdkError.PARSE_CHECKNEWFILES_RSP_JSONEXCEPTION.getType(), e.getMessage());
					Log.e(TAG, "parseCheckNewFilesRsp Exception e = " + Log.getStackTraceString(e));
				}
			}
		});
	}

	/**
	 * Adapts the downloader's callbacks for one file: start and progress pass straight through,
	 * success feeds the per-tag completion count, and errors go through the first-error gate.
	 */
	private void downloadFile(final UpdateFile file, final INagaListener updateListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", CommonParams.sessionid);
		params.put("fileName", file.getFilename());
		params.put("fileVersion", String.valueOf(file.getVersion()));
		params.put("tagId", file.getTagid());
		params.put("tagVersion", String.valueOf(file.getTagversion()));
		params.put("userLimited", String.valueOf(file.getUser_limited()));
		BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_download_start", params);

		// costTime below is (now - start) / 1000000, so 2500000000 ns elapsed reports 2500 ms.
		final long startDownTime = System.nanoTime();
		mDownloader.download(file, new INagaListener() {

			@Override
			public void onDownloadStart(String tagId, NagaFile nagaFile) {
				updateListener.onDownloadStart(tagId, nagaFile);
			}

			@Override
			public void onDownloadSuccess(String tagId, NagaFile nagaFile) throws JSONException {
				Map<String, String> params = new HashMap<String, String>();
				params.put("sessionId", CommonParams.sessionid);
				params.put("fileName", file.getFilename());
				params.put("fileVersion", String.valueOf(file.getVersion()));
				params.put("tagId", file.getTagid());
				params.put("tagVersion", String.valueOf(file.getTagversion()));
				params.put("userLimited", String.valueOf(file.getUser_limited()));
				params.put("costTime", String.valueOf((System.nanoTime() - startDownTime) / 1000000));
				BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_download_success_end", params);

				updateListener.onDownloadSuccess(tagId, nagaFile);
				FileDownloadStatusReportHelper.reportDownloadStatus(file, FileDownloadStatusReportHelper.DOWNLOAD_SUCCESS);
				// Completion is counted per tag: each success whose file id is in the tag's
				// current set bumps countMap, and the tag commits once the count equals the set
				// size. With 3 files, the third success triggers onTransationSuccess.
				// Download threads finish at once, so each tag is counted under one lock.
				synchronized (countMap) {
					// The set looked up here is the one the latest response stored, so a success
					// for a file id that is no longer in it is not counted.
					HashMap<String, UpdateFile> updateFiles = mUpdateTags.get(String.valueOf(file.getTagid()));
					if (updateFiles.containsKey(file.getFileid())) {
						if (countMap.containsKey(file.getTagid())) {
							int iCount = countMap.get(file.getTagid());
							iCount++;
							countMap.put(file.getTagid(), iCount);
							if (iCount == updateFiles.size()) {
								onTransationSuccess(file.getTagid(), file.getTagversion(), updateFiles, countMap,
										updateListener, nagaFile.getDirPath(), nagaFile.getFilePath());
							}
						} else {
							// First success for a tag with no entry yet; a one-file set commits at
							// once, while larger sets wait for the increments above.
							countMap.put(file.getTagid(), 1);
							if (updateFiles.size() == 1) {
								onTransationSuccess(file.getTagid(), file.getTagversion(), updateFiles, countMap,
										updateListener, nagaFile.getDirPath(), nagaFile.getFilePath());
							}
						}
					}
				}
			}

			@Override
			public void onDownloadProcess(String tagId, NagaFile nagaFile, long process, long total) {
				updateListener.onDownloadProcess(tagId, nagaFile, process, total);
			}

			@Override
			public void onDownloadError(String tagId, NagaFile nagaFile, int errorCode, String errorMsg) {
                // Only the first download error per tag is acted on. It restores the backup dir,
                // reports, and fails the check; later errors for the same tag are ignored until
                // errorTags is cleared by a new file list. Download threads fail at once, so the
                // check and the add run under one lock.
                boolean firstError;
                synchronized (errorTags) {
                    firstError = errorTags.add(tagId);
                }
                if (firstError) {
                    mDownloader.revertBackUpDir(tagId);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sessionId", CommonParams.sessionid);
                    params.put("fileName", file.getFilename());
                    params.put("fileVersion", String.valueOf(file.getVersion()));
                    params.put("tagId", file.getTagid());
                    params.put("tagVersion", String.valueOf(file.getTagversion()));
                    params.put("userLimited", String.valueOf(file.getUser_limited()));
                    params.put("costTime", String.valueOf((System.nanoTime() - startDownTime) / 1000000));
                    params.put("errorCode", String.valueOf(errorCode));
                    params.put("errorMsg", errorMsg);
                    BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_download_error_end", params);

                    updateListener.onDownloadError(tagId, nagaFile, errorCode, errorMsg);
                    // Goes through this adapter's own onUpdateError, which adds the beacon report
                    // and sets mStatus to CHECKED before passing the error on.
                    onUpdateError(tagId, ErrorType.DOWNLOAD_ERROR.getType(), errorCode, errorMsg);
                }

			}

			@Override
			public void onUpdateError(String tagId, int errorType, int errorCode, String errorMsg) {
				// Reports with the file's own tag id and tag version rather than the tagId
				// argument.
				BeaconHelper.reportCheckUpdateErrorEnd(file.getTagid(), file.getTagversion(), errorType, errorCode,
						errorMsg);
				mStatus = checkState.CHECKED;
				updateListener.onUpdateError(tagId, errorType, errorCode, errorMsg);
			}

			@Override
			public void onUpdateSuccess(int updateType, String tagId, List<NagaFile> files) {
			}
		});
	}

	/**
	 * Builds the check request from the last stored record for the tag and starts a new session;
	 * if JSON building fails, it reports to the listener and returns null.
	 */
	private JSONObject getReqBody(long tagId, boolean isRetry, INagaListener updateListener) {
		try {
			JSONArray array = new JSONArray();
			UpdateFile updateFile = mUpdateFilesDao.getLastUpdateFilesByTagId(tagId);
			// Start time for every check-version costTime in this check.
			CommonParams.checkVersionTimestamp = System.nanoTime();
			Map<String, String> params = new HashMap<String, String>();
			params.put("isRetry", String.valueOf(isRetry ? 1 : 0));
			// An empty file id on the stored record means nothing has been committed for this tag
			// yet.
			if (StringUtil.isNotEmpty(updateFile.getFileid())) {
				// For example, a stored tag version 5 for tag 7 sends {"tagid":7,"tagVersion":5}.
				array.put(newVecUpdateTagItem(tagId, (long) updateFile.getTagversion()));
				params.put("currentTagVersion", String.valueOf(updateFile.getTagversion()));
			} else {
				// 否则置为0
				array.put(newVecUpdateTagItem(tagId, 0L));
				params.put("currentTagVersion", String.valueOf(0));
			}
			// The session id is the current time in milliseconds followed by uniqueId, and every
			// later beacon in this check and its downloads carries it.
			CommonParams.sessionid = String.valueOf(System.currentTimeMillis()) + CommonParams.uniqueId;
			params.put("sessionId", CommonParams.sessionid);
			params.put("tagId", String.valueOf(tagId));
			BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_start", params);

			JSONObject localApp = new JSONObject();
			localApp.put("appid", CommonParams.appId);
			localApp.put("versionName", CommonParams.appVersionName);
			localApp.put("versionCode", CommonParams.appVersionCode);
			localApp.put("vecUpdateTag", array);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uniqueId", CommonParams.uniqueId);
			jsonObject.put("localApp", localApp);
			return jsonObject;
		} catch (JSONException e) {

			updateListener.onUpdateError(String.valueOf(tagId), ErrorType.SDK_ERROR.getType(),
					SdkError.PREPARE_CHECK_VERSION_JSONEXCEPTION.getType(), Log.getStackTraceString(e));
			BeaconHelper.reportCheckUpdateErrorEnd(String.valueOf(tagId), -1, ErrorType.SDK_ERROR.getType(),
					SdkError.PREPARE_CHECK_VERSION_JSONEXCEPTION.getType(), e.getMessage());
			Log.e(TAG, "getReqBody Exception e = " + Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Leaves tagVersion out when it is 0 or below, so a tag 7 that was never committed sends only
	 * {"tagid":7}.
	 */
	private JSONObject newVecUpdateTagItem(Long tagId, Long tagVersion) throws JSONException {
		JSONObject vecUpdateTagItem = new JSONObject();
		vecUpdateTagItem.put("tagid", tagId);
		if (tagVersion > 0) {
			vecUpdateTagItem.put("tagVersion", tagVersion);
		}
		return vecUpdateTagItem;
	}

	/**
	 * Called only from inside the countMap lock in onDownloadSuccess, so commits for different
	 * tags never run at the same time.
	 */
	private void onTransationSuccess(final String tagId, int tagversion, HashMap<String, UpdateFile> updateFiles,
			HashMap<String, Integer> countMap, INagaListener updateListener, String dirPath, String filePath) {

		// The tag's old rows are dropped and each file record is upserted by file id before the
		// listener hears of success, so the stored tag version is current for the next getReqBody.
		mUpdateFilesDao.deleteByTagId(tagId);
		for (Entry<String, UpdateFile> entry : updateFiles.entrySet()) {
			UpdateFile updateFileInner = mUpdateFilesDao.getUpdateFileByFileId(entry.getValue().getFileid());
			// An empty file id on the lookup result means there is no stored row for that file, so
			// the record is inserted instead.
			if (StringUtil.isNotEmpty(updateFileInner.getFileid())) {
				mUpdateFilesDao.updateByFileId(updateFileInner.getFileid(), entry.getValue());
			} else {
				mUpdateFilesDao.insert(entry.getValue());
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", CommonParams.sessionid);
		params.put("tagVersion", String.valueOf(tagversion));
		params.put("tagId", tagId);
		params.put("costTime", String.valueOf((System.nanoTime() - CommonParams.checkVersionTimestamp) / 1000000));
		BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_success_end", params);

		// dirPath and filePath come from the download that completed the set, not from each file.
		updateListener.onUpdateSuccess(UpdateType.CHANGE.getType(), tagId,
				mUpdateFilesDao.parseUpdateFilestoNagaFiles(dirPath, filePath, updateFiles));

		// The count is reset and files and the backup dir outside this set are dropped only after
		// success. On a download error the backup dir is reverted instead.
		countMap.put(tagId, 0);
		mDownloader.deleteOtherFile(tagId, updateFiles);
		mDownloader.deleteBackUpDir(tagId);

		// Ends the check, letting the next checkForUpdate through.
		mStatus = checkState.CHECKED;
	}

	/**
	 * Expects updateApp.vecUpdateTag; a missing key throws JSONException, which connectReq turns
	 * into a parse error for the check.
	 */
	private void parseCheckNewFilesRsp(JSONObject jsonObject, INagaListener updateListener) throws JSONException {
		JSONObject updateApp = jsonObject.getJSONObject("updateApp");
		JSONArray vecUpdateTagsArray = updateApp.getJSONArray("vecUpdateTag");
		updateReqBody(vecUpdateTagsArray, updateListener);
	}

	/**
	 * A non-empty vecUpdateFiles starts a download round for that tag; an absent or empty one is
	 * reported as OFFLINE with an empty file list, and nothing is downloaded.
	 */
	private void updateReqBody(JSONArray vecUpdateTagsArray, final INagaListener updateListener) throws JSONException {
		for (int i = 0; i < vecUpdateTagsArray.length(); i++) {
			JSONArray vecUpdateFilesArray = vecUpdateTagsArray.getJSONObject(i).optJSONArray("vecUpdateFiles");
			// getInt throws if tagid is missing, which fails the whole response through the catch
			// in connectReq.
			final int tagid = vecUpdateTagsArray.getJSONObject(i).getInt("tagid");
			if (vecUpdateFilesArray != null && vecUpdateFilesArray.length() > 0) {

				HashMap<String, UpdateFile> updateFiles = mUpdateFilesDao.parseUpdateFiles(vecUpdateFilesArray);
				// Replaces the tag's previous set, so late callbacks from an older round are
				// checked against this one.
				mUpdateTags.put(String.valueOf(tagid), updateFiles);

				FileDownloadStatusReportHelper.reportDownloadStatus(updateFiles, FileDownloadStatusReportHelper.CHECKED);

				Map<String, String> params = new HashMap<String, String>();
				params.put("sessionId", CommonParams.sessionid);
				// getString throws here if tagversion is missing, while the branch without files
				// falls back to 0 through optInt.
				params.put("tagVersion", vecUpdateTagsArray.getJSONObject(i).getString("tagversion"));
				params.put("tagId", String.valueOf(tagid));
				params.put("costTime", String.valueOf((System.nanoTime() - CommonParams.checkVersionTimestamp) / 1000000));
				// Restarting the timer makes the later success_end costTime cover only this
				// round's downloads.
				CommonParams.checkVersionTimestamp = System.nanoTime();
				BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_req_end", params);

                // Clears the error gate for every tag, not only this one.
                errorTags.clear();
                // Zeroes this tag's count for the new round when any counts exist; with an empty
                // map, the first success creates the entry instead.
                if (countMap.size() > 0) {
                    countMap.put(String.valueOf(tagid), 0);
                }
                // The tag's folder is backed up once, before any download thread deletes a file in it.
                mDownloader.backUpDir(String.valueOf(tagid));
				for (Entry<String, UpdateFile> entry : updateFiles.entrySet()) {
					downloadFile(entry.getValue(), updateListener);
				}
			} else {
				FileDownloadStatusReportHelper.reportDownloadStatus(tagid, vecUpdateTagsArray.getJSONObject(i)
						.optInt("tagversion"), FileDownloadStatusReportHelper.CHECKED);
				// The check ends right away here, since nothing is downloaded.
				mStatus = checkState.CHECKED;
				Map<String, String> params = new HashMap<String, String>();
				params.put("sessionId", CommonParams.sessionid);
				params.put("tagVersion", String.valueOf(vecUpdateTagsArray.getJSONObject(i).optInt("tagversion")));
				params.put("tagId", String.valueOf(tagid));
				params.put("costTime", String.valueOf((System.nanoTime() - CommonParams.checkVersionTimestamp) / 1000000));
				// Restarting the timer between req_end and success_end makes the success_end
				// costTime close to zero.
				CommonParams.checkVersionTimestamp = System.nanoTime();
				BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_req_end", params);

				Map<String, String> params1 = new HashMap<String, String>();
				params1.put("sessionId", CommonParams.sessionid);
				params1.put("tagVersion", String.valueOf(vecUpdateTagsArray.getJSONObject(i).optInt("tagversion")));
				params1.put("tagId", String.valueOf(tagid));
				params1.put("costTime", String.valueOf((System.nanoTime() - CommonParams.checkVersionTimestamp) / 1000000));
				BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_success_end", params1);
				updateListener.onUpdateSuccess(UpdateType.OFFLINE.getType(), String.valueOf(tagid),
						new ArrayList<NagaFile>());
			}
		}
	}

	/**
	 * Both refusals report to the listener and the beacon without touching mStatus; otherwise the
	 * request runs on the worker thread.
	 */
	public void checkForUpdate(final long tagId, final INagaListener updateListener, final boolean isRetry) {
		if (mStatus == checkState.CHECKING) {
			updateListener.onUpdateError(String.valueOf(tagId), ErrorType.SDK_ERROR.getType(),
					SdkError.CHECKING.getType(), "检查更新重入");
			BeaconHelper.reportCheckUpdateErrorEnd(String.valueOf(tagId), -1, ErrorType.SDK_ERROR.getType(),
					SdkError.CHECKING.getType(), "检查更新重入");
			return;
		}
		if (!NetUtils.isNetworkAvailable(mContext)) {
			updateListener.onUpdateError(String.valueOf(tagId), ErrorType.SDK_ERROR.getType(),
					SdkError.NETWORK_UNAVAILABLE.getType(), "无网");
			BeaconHelper.reportCheckUpdateErrorEnd(String.valueOf(tagId), -1, ErrorType.SDK_ERROR.getType(),
					SdkError.NETWORK_UNAVAILABLE.getType(), "无网");
			return;
		}
		// Set before the task is submitted, so a call arriving while the task is still queued is
		// also turned away.
		mStatus = checkState.CHECKING;
		mCheckSingleService.submit(new Runnable() {
			@Override
			public void run() {
				checkForUpdateImpl(tagId, updateListener, isRetry);
			}
		});
	}

	/**
	 * Android raises IllegalArgumentException when a receiver is unregistered twice, so call this
	 * once; shutdown still lets checks that were already submitted run.
	 */
	public void onDestory() {
		mContext.unregisterReceiver(mNetBroadcastReceiver);
		mUpdateFilesDao.onDestory();
		mCheckSingleService.shutdown();
	}

}
