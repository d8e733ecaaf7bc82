/*
 * Creates and opens one SQLite database with a single table of update-file records. The public
 * column constants let other code build queries against that table. The table is built only when
 * the database file is first created, through onCreate. Later version changes leave it untouched.
 */
package com.tencent.naga.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateFileDatabaseHelper  extends SQLiteOpenHelper {
    /**
     * Used unchanged as the database file name, so every instance of this helper opens the same
     * file.
     */
    static final String DB_NAME_PREFIX = "sample_sdk_file_db";
    /**
     * Schema version given to SQLiteOpenHelper; an existing database stored with a lower version
     * makes the framework call onUpgrade.
     */
    private static final int VERSION = 1;

    /**
     * Column names are shared through these constants so queries elsewhere match the schema built
     * in onCreate.
     */
    public static final String TABLE_NAME_UPDATEFILES = "updateFiles";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_APPID = "appid";
    public static final String COLUMN_FILEID = "fileid";
    public static final String COLUMN_FILENAME= "filename";
    public static final String COLUMN_TAGID = "tagid";
    public static final String COLUMN_TAGVERSION = "tagversion";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_APP_MAX_VERSION = "app_max_version";
    public static final String COLUMN_APP_MIN_VERSION = "app_min_version";
    public static final String COLUMN_EXPIRE_TIME = "expire_time";
    public static final String COLUMN_CREATOR = "creator";
    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_MODIFIER =  "modifier";
    public static final String COLUMN_STATUS =  "status";
    public static final String COLUMN_DOWNLOAD_STATUS =  "download_status";
    public static final String COLUMN_USER_LIMITED = "user_limited";


    /**
     * Nothing is opened here; SQLiteOpenHelper creates the file and calls onCreate on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public UpdateFileDatabaseHelper(Context context){
        super(context,DB_NAME_PREFIX,null,VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {

        //updatefiles table
        StringBuilder createUpdateFiles = new StringBuilder();
        // IF NOT EXISTS makes the statement a no-op when the table is already present.
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again. Most values,
        // including status and download_status, are stored as text, while app, file and tag ids
        // and expire_time are integers.
        createUpdateFiles.append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_NAME_UPDATEFILES)
                .append(" ( ")
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_APPID).append(" INTEGER , ")
                .append(COLUMN_FILEID).append(" INTEGER, ")
                .append(COLUMN_FILENAME).append(" VARCHAR, ")
                .append(COLUMN_TAGID).append(" INTEGER, ")
                .append(COLUMN_TAGVERSION).append(" VARCHAR, ")
                .append(COLUMN_VERSION).append(" VARCHAR, ")
                .append(COLUMN_URL).append(" VARCHAR, ")
                .append(COLUMN_APP_MAX_VERSION).append(" VARCHAR, ")
                .append(COLUMN_APP_MIN_VERSION).append(" VARCHAR ,")
                .append(COLUMN_EXPIRE_TIME).append(" INTEGER ,")
                .append(COLUMN_CREATOR).append(" VARCHAR ,")
                .append(COLUMN_MD5).append(" VARCHAR ,")
                .append(COLUMN_MODIFIER).append(" VARCHAR ,")
                .append(COLUMN_STATUS).append(" VARCHAR ,")
                .append(COLUMN_DOWNLOAD_STATUS).append(" VARCHAR,")
                .append(COLUMN_USER_LIMITED).append(" VARCHAR ")
                .append(");");

        db.execSQL(createUpdateFiles.toString());
    }

    /**
     * With an empty body, a version bump changes no columns, so existing rows keep the version 1
     * layout.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
