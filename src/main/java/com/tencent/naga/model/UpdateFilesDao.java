/*
 * Stores and retrieves update-file records in the SQLite table updateFiles, and converts between
 * those records, server JSON and download descriptors. Every database method gets its handle from
 * the shared helper, and each write runs in its own transaction that is committed only if the
 * statement returns without throwing. Server JSON is parsed by parseUpdateFiles into a map keyed
 * by fileid; that map then feeds parseUpdateFilestoNagaFiles and deleteOtherUpdateFiles. The
 * lookup methods return an UpdateFile with default fields when no row matches, rather than null.
 */
package com.tencent.naga.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.naga.bean.NagaFile;
import com.tencent.naga.bean.UpdateFile;
import com.tencent.naga.db.UpdateFileDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFilesDao {

	/**
	 * Supplies every readable and writable database handle used below, including the handles that
	 * onDestory closes.
	 */
	private UpdateFileDatabaseHelper mDBHelper;

	public UpdateFilesDao(UpdateFileDatabaseHelper dbHelper) {
		this.mDBHelper = dbHelper;
	}
	
	/**
	 * 查询指定 tagid 下 fileid 最大的一条记录；无记录时返回空的 UpdateFile
	 * 
	 * @return UpdateFile
	 */
	public UpdateFile getLastUpdateFilesByTagId(long tagId){
		// Queries go straight to the readable handle with no transaction, because they only read.
		SQLiteDatabase cursorDatabase = mDBHelper.getReadableDatabase();
		String sql = "select * from updateFiles"
				+" where  tagid = ? order by fileid desc limit 1";
		// The numeric tag id is bound as text, so 7 becomes the argument "7".
		Cursor cursor = cursorDatabase.rawQuery(sql,new String[]{String.valueOf(tagId)});
		
		// Created before the loop so an empty result still returns a non-null object with default
		// field values; limit 1 means the loop body runs at most once.
		UpdateFile updateFile = new UpdateFile();
		// The version column is not copied here, although insert and updateByFileId write it.
		while (cursor.moveToNext()) {
			updateFile.setApp_max_version(cursor.getString(
							cursor.getColumnIndex("app_max_version")));
			updateFile.setApp_min_version(cursor.getString(
					cursor.getColumnIndex("app_min_version")));
			updateFile.setAppid(cursor.getInt(
					cursor.getColumnIndex("appid")));
			updateFile.setCreator(cursor.getString(
					cursor.getColumnIndex("creator")));
			updateFile.setStatus(cursor.getInt(
					cursor.getColumnIndex("status")));
			updateFile.setDownloadStatus(cursor.getInt(
					cursor.getColumnIndex("download_status")));
			updateFile.setExpire_time(cursor.getLong(
					cursor.getColumnIndex("expire_time")));
			updateFile.setFileid(cursor.getString(
					cursor.getColumnIndex("fileid")));
			updateFile.setFilename(cursor.getString(
					cursor.getColumnIndex("filename")));
			updateFile.setMd5(cursor.getString(
					cursor.getColumnIndex("md5")));
			updateFile.setTagid(cursor.getString(
					cursor.getColumnIndex("tagid")));
			updateFile.setTagversion(cursor.getInt(
					cursor.getColumnIndex("tagversion")));
			updateFile.setUrl(cursor.getString(
					cursor.getColumnIndex("url")));
			updateFile.setUser_limited(cursor.getInt(
					cursor.getColumnIndex("user_limited")));
			updateFile.setModifier(cursor.getString(
					cursor.getColumnIndex("modifier")));
		}
		// Closed only after the row is copied; an exception while reading would skip this close.
		cursor.close();
		return updateFile;
	}
	
	/**
	 * Same row-to-object mapping as the tag lookup, but selected by file id; with no match the
	 * caller gets a default UpdateFile.
	 */
	public UpdateFile getUpdateFileByFileId(String fileId){
		SQLiteDatabase cursorDatabase = mDBHelper.getReadableDatabase();
		String sql = "select * from updateFiles"
				+ " where  fileid = ? order by fileid desc limit 1";
		Cursor cursor = cursorDatabase.rawQuery(sql,new String[]{ fileId });
		
		UpdateFile updateFile = new UpdateFile();
		while (cursor.moveToNext()) {
			updateFile.setApp_max_version(cursor.getString(
							cursor.getColumnIndex("app_max_version")));
			updateFile.setApp_min_version(cursor.getString(
					cursor.getColumnIndex("app_min_version")));
			updateFile.setAppid(cursor.getInt(
					cursor.getColumnIndex("appid")));
			updateFile.setCreator(cursor.getString(
					cursor.getColumnIndex("creator")));
			updateFile.setStatus(cursor.getInt(
					cursor.getColumnIndex("status")));
			updateFile.setDownloadStatus(cursor.getInt(
					cursor.getColumnIndex("download_status")));
			updateFile.setExpire_time(cursor.getLong(
					cursor.getColumnIndex("expire_time")));
			updateFile.setFileid(cursor.getString(
					cursor.getColumnIndex("fileid")));
			updateFile.setFilename(cursor.getString(
					cursor.getColumnIndex("filename")));
			updateFile.setMd5(cursor.getString(
					cursor.getColumnIndex("md5")));
			updateFile.setTagid(cursor.getString(
					cursor.getColumnIndex("tagid")));
			updateFile.setTagversion(cursor.getInt(
					cursor.getColumnIndex("tagversion")));
			updateFile.setUrl(cursor.getString(
					cursor.getColumnIndex("url")));
			updateFile.setUser_limited(cursor.getInt(
					cursor.getColumnIndex("user_limited")));
			updateFile.setModifier(cursor.getString(
					cursor.getColumnIndex("modifier")));
		}
		cursor.close();
		return updateFile;
	}
	
	public void insert(UpdateFile updateFile){
		SQLiteDatabase writeDatabase = mDBHelper.getWritableDatabase();
		// The insert is wrapped in a transaction so it is committed only after
		// setTransactionSuccessful is reached.
		writeDatabase.beginTransaction();
		ContentValues contentValues = new ContentValues();
		contentValues.put("app_max_version", updateFile.getApp_max_version());
		contentValues.put("app_min_version", updateFile.getApp_min_version());
		contentValues.put("appid", updateFile.getAppid());
		contentValues.put("creator", updateFile.getCreator());
		contentValues.put("expire_time", updateFile.getExpire_time());
		contentValues.put("fileid", updateFile.getFileid());
		contentValues.put("filename", updateFile.getFilename());
		contentValues.put("md5", updateFile.getMd5());
		contentValues.put("modifier", updateFile.getModifier());
		contentValues.put("tagid", updateFile.getTagid());
		contentValues.put("tagversion", updateFile.getTagversion());
		contentValues.put("status", updateFile.getStatus());
		contentValues.put("url", updateFile.getUrl());
		contentValues.put("download_status", updateFile.getDownloadStatus());
		contentValues.put("user_limited", updateFile.getUser_limited());
		// This column set matches updateByFileId, apart from the position of download_status.
		contentValues.put("version", updateFile.getVersion());
		
		try{
			// The row id returned here is discarded, so the caller cannot tell whether a row was
			// added.
			writeDatabase.insert("updateFiles", null, contentValues);
			writeDatabase.setTransactionSuccessful();
		} finally {
			// If insert throws, setTransactionSuccessful is skipped and ending the transaction
			// rolls it back.
			writeDatabase.endTransaction();
		}
	}
	
	/**
	 * Fields read with getInt or getString are required, and a missing one throws JSONException
	 * and abandons the whole array; user_limited and expire_time use opt variants and default to
	 * 0.
	 */
	public HashMap<String, UpdateFile> parseUpdateFiles(JSONArray jsonArray) throws JSONException{	
		
		HashMap<String,UpdateFile> filesMap = new HashMap<String,UpdateFile>();
		
		for(int i=0;i <jsonArray.length();i++){
			JSONObject object = jsonArray.getJSONObject(i);
			UpdateFile updateFile = new UpdateFile();
			updateFile.setAppid(object.getInt("appid"));
			// tagid and fileid arrive as JSON integers and are stored as strings, e.g. 42 becomes
			// "42", matching the text keys used in the queries.
			updateFile.setTagid(String.valueOf(object.getInt("tagid")));
			updateFile.setFileid(String.valueOf(object.getInt("fileid")));
			updateFile.setVersion(object.getInt("version"));
			updateFile.setTagversion(object.getInt("tagversion"));
			updateFile.setUser_limited(object.optInt("user_limited"));
			updateFile.setStatus(object.getInt("status"));
			updateFile.setFilename(object.getString("filename"));
			updateFile.setUrl(object.getString("url"));
			updateFile.setMd5(object.getString("md5"));		
			updateFile.setApp_min_version(object.getString("app_min_version"));
			updateFile.setApp_max_version(object.getString("app_max_version"));
			updateFile.setExpire_time(object.optLong("expire_time"));			
			updateFile.setCreator(object.getString("creator"));
			updateFile.setModifier(object.getString("modifier"));
			// Keyed by file id, so a later object with the same fileid replaces the earlier one.
			filesMap.put(String.valueOf(updateFile.getFileid()), updateFile);
		}
		return filesMap;
	}

	public JSONArray parseUpdateFilesToVecUpdateTagJsonArray(List<UpdateFile> updateFilesList) throws JSONException {
		JSONArray array = new JSONArray();
		
		// A null or empty list yields an empty JSON array instead of failing.
		if(updateFilesList != null && updateFilesList.size() > 0){

			for(UpdateFile updateFile:updateFilesList){
				JSONObject object = new JSONObject();
				// Only appid, tagid and tagversion are sent; duplicate tags in the list produce
				// duplicate objects.
				object.put("appid", updateFile.getAppid());
				object.put("tagid", updateFile.getTagid());
				object.put("tagversion", updateFile.getTagversion());
				array.put(object);		
			}
		}
		return array;
	}
	
	/**
	 * Every resulting NagaFile shares the same dirPath and nagaFilePath and differs only in md5
	 * and file name; list order follows the HashMap's iteration order.
	 */
	public List<NagaFile> parseUpdateFilestoNagaFiles(String dirPath,String nagaFilePath
			,HashMap<String,UpdateFile> fileMap){
		List<NagaFile> nagaFiles = new ArrayList<NagaFile>();
		
		for(Map.Entry<String,UpdateFile> entry : fileMap.entrySet()){
			UpdateFile file = entry.getValue();
			NagaFile nagaFile = new NagaFile();
			nagaFile.setDirPath(dirPath);
			nagaFile.setFilePath(nagaFilePath);
			nagaFile.setMd5(file.getMd5());
			nagaFile.setFileName(file.getFilename());
			nagaFiles.add(nagaFile);
		}
		return nagaFiles;
	}
	
	/**
	 * Fetches both handles from the helper and closes them; later calls on this DAO ask the helper
	 * for a handle again.
	 */
	public void onDestory(){
		SQLiteDatabase writeDatabase = mDBHelper.getWritableDatabase();
		SQLiteDatabase readDatabase = mDBHelper.getReadableDatabase();
		writeDatabase.close();
		readDatabase.close();
	}
	
	public int deleteByTagId(String tagid){
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
        database.beginTransaction();  
        // The returned value is always the delete count: if delete throws, the exception
        // propagates after rollback and -1 is never returned.
        int result = -1;
        try{  
        	result = database.delete("updateFiles",
	        		"tagid =? ",
	        		new String[] { String.valueOf(tagid) });  
        	
        	database.setTransactionSuccessful();  
        } finally{
        	database.endTransaction(); 
        }
        return result;
	}
	
	/**
	 * Deletes, for the given tag, each row whose fileid is a key in fileMap, all in one
	 * transaction, so a failure on any key undoes every delete.
	 */
	public int deleteOtherUpdateFiles(String tagId,HashMap<String,UpdateFile> fileMap){
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
        database.beginTransaction();  
        // With an empty map no delete runs and 0 is returned.
        int result = 0;
        try{
        	for(Map.Entry<String, UpdateFile> entry : fileMap.entrySet()){
        		StringBuilder delete = new StringBuilder()
        		.append("tagid")
        		.append(" = ? ")
        		.append(" and ")
        		.append("fileid")
        		.append(" = ? ");
        		
        		// Each iteration overwrites result, so the returned count covers only the last
        		// key's delete, not the total.
        		result=database.delete("updateFiles", delete.toString(),
        				new String[] { String.valueOf(tagId), entry.getKey() });  
        	}
        	database.setTransactionSuccessful();  
        } finally{
        	database.endTransaction(); 
        }
        return result;
	}
	
	/**
	 * Rows are matched by the fileid argument, but the values also set fileid from updateFile, so
	 * a differing id in the object renames the matched rows.
	 */
	public int updateByFileId(String fileid,UpdateFile updateFile){
		SQLiteDatabase database = mDBHelper.getWritableDatabase();
        database.beginTransaction();  
        int result = 0;
        
        ContentValues contentValues = new ContentValues();
		contentValues.put("app_max_version", updateFile.getApp_max_version());
		contentValues.put("app_min_version", updateFile.getApp_min_version());
		contentValues.put("appid", updateFile.getAppid());
		contentValues.put("creator", updateFile.getCreator());
		contentValues.put("expire_time", updateFile.getExpire_time());
		contentValues.put("fileid", updateFile.getFileid());
		contentValues.put("filename", updateFile.getFilename());
		contentValues.put("md5", updateFile.getMd5());
		contentValues.put("modifier", updateFile.getModifier());
		contentValues.put("tagid", updateFile.getTagid());
		contentValues.put("tagversion", updateFile.getTagversion());
		contentValues.put("status", updateFile.getStatus());
		contentValues.put("download_status", updateFile.getDownloadStatus());
		contentValues.put("url", updateFile.getUrl());
		contentValues.put("user_limited", updateFile.getUser_limited());
		contentValues.put("version", updateFile.getVersion());
        
        try{
        	// Returns the number of rows changed; 0 means no row had that fileid.
        	result = database.update("updateFiles",
        			contentValues,
        			"fileid =?", 
        			new String[] { fileid });
        	
        	// Marking success after the update commits it when endTransaction runs; if update
        	// throws, the change is rolled back.
        	database.setTransactionSuccessful();  
        } finally{
        	database.endTransaction(); 
        }
        return result;
	}
}
