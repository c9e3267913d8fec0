/*
 * Creates and opens the SQLite file VideoLink.db for the video link table. SQLiteOpenHelper calls
 * onCreate when the file does not exist yet, and compares DATABASE_VERSION with the version stored
 * in the file to decide whether to call onUpgrade. DBAdapter builds one of these in open() and
 * takes every database handle from it.
 */
package com.velrinix.birend.videodownloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoLinkDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "VideoLink.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Builds "CREATE TABLE video (_id INTEGER PRIMARY KEY,videoId TEXT,fileName TEXT,title
     * TEXT,videoLinkHd TEXT,videoLinkSd TEXT )". INTEGER PRIMARY KEY makes _id an alias of the
     * rowid, so SQLite assigns it on insert. No constraint keeps fileName unique; only DBAdapter's
     * isExist check does that.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VideoLinkContract.VideoLinkEntry.TABLE_NAME + " (" +
                    VideoLinkContract.VideoLinkEntry._ID + " INTEGER PRIMARY KEY," +
                    VideoLinkContract.VideoLinkEntry.COLUMN_NAME_VIDEO_ID + TEXT_TYPE + COMMA_SEP +
                    VideoLinkContract.VideoLinkEntry.COLUMN_NAME_FILE_NAME + TEXT_TYPE + COMMA_SEP +
                    VideoLinkContract.VideoLinkEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    VideoLinkContract.VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_HD + TEXT_TYPE + COMMA_SEP +
                    VideoLinkContract.VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_SD + TEXT_TYPE +
                    " )";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + VideoLinkContract.VideoLinkEntry.TABLE_NAME;

    public VideoLinkDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created, not on every open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
