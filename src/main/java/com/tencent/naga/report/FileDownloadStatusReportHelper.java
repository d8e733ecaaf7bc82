/*
 * Builds JSON status reports for checked or downloaded files and posts them through
 * HttpRequestHelper, only logging the outcome. Each request carries uniqueId and versionName at
 * the top level and a vecFileReport array with one entry per file. The tag-only overload sends one
 * entry with fileid and version set to -1. The UpdateFile overload wraps its file in a map and
 * reuses the map overload. Request failures never reach the caller; only building the JSON can
 * throw.
 */
package com.tencent.naga.report;

import android.util.Log;

import com.tencent.naga.CommonParams;
import com.tencent.naga.IHttpRequestListener;
import com.tencent.naga.bean.UpdateFile;
import com.tencent.naga.network.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadStatusReportHelper {

	/**
	 * 检查文件status =1.
	 */
	public static final int CHECKED = 1;

	/**
	 * 下载文件success = 2.
	 */
	public static final int DOWNLOAD_SUCCESS = 2;
	
	private static final String TAG = "ReportHelper";

	private static final String report_url = "http://report.example/file/FMFileReport?";

	public static void reportDownloadStatus(int tagId, int tagVersion, int status) throws JSONException{
		JSONObject params = new JSONObject();
		params.put("uniqueId", CommonParams.uniqueId);
		params.put("versionName", CommonParams.appVersionName);
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("appid", CommonParams.appId);
		json.put("tagid", tagId);
		// -1 fills fileid and version because this report concerns a whole tag rather than a
		// single file.
		json.put("fileid", -1);
		json.put("version", -1);
		json.put("tagversion", tagVersion);
		json.put("currStatus", status);
		array.put(json);
		params.put("vecFileReport", array);
		// When the naga.report.url system property is set it replaces the built-in endpoint; the
		// listener only logs the server reply or the error code and message.
		HttpRequestHelper.connectReq(params, System.getProperty("naga.report.url", report_url), new IHttpRequestListener(){

			@Override
			public void onError(int type, int errorCode, String errorMessage) {
				Log.e(TAG, "请求服务器report端口失败。"+"失败errorcode： "+errorCode+" 失败信息： "+errorMessage);
				
			}

			@Override
			public void onSuccess(JSONObject jsonRsp) throws JSONException {
				Log.d(TAG, "请求服务器report端口成功"+jsonRsp.toString());
			}
		});
	}


	/**
	 *
	 * 上报文件状态.
	 *
	 * @param file
	 *            需要上报的文件
	 * @param status
	 *            文件当前状态
	 *
	 */
	public static void reportDownloadStatus(UpdateFile file, int status) throws JSONException {
		HashMap<String, UpdateFile> updateFiles = new HashMap<String, UpdateFile>();
		// Keyed by file id as text, the map holds just this file, so the report array gets exactly
		// one entry.
		updateFiles.put(String.valueOf(file.getFileid()), file);
		reportDownloadStatus(updateFiles, status);
	}

	/**
	 * 上报文件状态.
	 * 
	 * @param validFiles
	 *            需要上报的文件
	 * @param localstatus
	 *            文件当前状态
	 */
	public static void reportDownloadStatus(HashMap<String, UpdateFile> validFiles, int localstatus) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("uniqueId", CommonParams.uniqueId);
		params.put("versionName", CommonParams.appVersionName);
		JSONArray array = new JSONArray();
		for(Map.Entry<String, UpdateFile> entry: validFiles.entrySet()){
			UpdateFile file = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("appid", file.getAppid());
			// tagid and fileid are sent as numbers, so a non-numeric id throws
			// NumberFormatException and nothing is sent.
			json.put("tagid", Integer.parseInt(file.getTagid()));
			json.put("fileid", Integer.parseInt(file.getFileid()));
			json.put("version", file.getVersion());
			json.put("tagversion", file.getTagversion());
			// Every entry in the batch gets the same status, e.g. CHECKED (1) or DOWNLOAD_SUCCESS
			// (2).
			json.put("currStatus", localstatus);
			array.put(json);
		}
		params.put("vecFileReport", array);
		HttpRequestHelper.connectReq(params, System.getProperty("naga.report.url", report_url), new IHttpRequestListener() {

			@Override
			public void onSuccess(JSONObject jsonRsp) throws JSONException {
				Log.d(TAG, "请求服务器report端口成功"+jsonRsp.toString());
			}

			@Override
			public void onError(int type, int errorCode, String errorMessage) {
				Log.e(TAG, "请求服务器report端口失败。"+"失败errorcode： "+errorCode+" 失败信息： "+errorMessage);
			}
		});
	}
}
