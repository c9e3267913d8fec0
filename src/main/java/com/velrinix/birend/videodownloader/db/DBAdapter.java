/*
 * Stores and looks up video link records in a local SQLite table, keyed by file name. open() must
 * be called before any other method, because it creates the helper that every query uses; close()
 * releases that helper. Each query method gets a database from the helper, runs one statement, and
 * closes that database before it returns. addNewLink calls isExist first and skips the insert when
 * a row with the same file name is already stored. VideoLink holds one row's values.
 */
package com.velrinix.birend.videodownloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrinix.birend.videodownloader.db.VideoLinkContract.VideoLinkEntry;

public class DBAdapter {

    private static final String TAG = "DbAdapter";
    /**
     * Kept so that open() can build the helper later; the constructor itself touches no database.
     */
    private Context mCtx;
    /**
     * Null until open() runs, so each query method depends on open() having been called first.
     */
    private VideoLinkDbHelper mDbHelper;

    public DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Building the helper does not open the file. SQLiteOpenHelper creates or opens it on the
     * first getReadableDatabase or getWritableDatabase call, and that is when onCreate builds the
     * table.
     */
    public DBAdapter open() throws SQLException {
        mDbHelper = new VideoLinkDbHelper(mCtx);
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * videoId and fileName are required. Title and the two links are put only when non-null, so a
     * missing value stays NULL in the row. For example, a link whose fileName "abc.mp4" is already
     * stored is ignored, and nothing is logged.
     */
    public void addNewLink(VideoLink link) {
        if (link != null && link.videoId != null && link.fileName != null && !isExist(link.fileName)) {
            Log.d(TAG, "Save link:" + link.fileName);
            ContentValues values = new ContentValues();
            values.put(VideoLinkEntry.COLUMN_NAME_VIDEO_ID, link.videoId);
            values.put(VideoLinkEntry.COLUMN_NAME_FILE_NAME, link.fileName);
            if (link.title != null) {
                values.put(VideoLinkEntry.COLUMN_NAME_TITLE, link.title);
            }
            if (link.videoLinkHd != null) {
                values.put(VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_HD, link.videoLinkHd);
            }
            if (link.videoLinkSd != null) {
                values.put(VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_SD, link.videoLinkSd);
            }
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.insert(VideoLinkEntry.TABLE_NAME, null, values);
            db.close();
        }
    }

    /**
     * Returns the first row whose file name matches, or null when no row matches. The VideoLink is
     * built with the argument fileName rather than the stored column, and any column stored as
     * NULL comes back as a null string.
     */
    public VideoLink getLink(String fileName) {
        Log.d(TAG, "Request link:" + fileName);
        String[] projection = {
            VideoLinkEntry._ID,
            VideoLinkEntry.COLUMN_NAME_FILE_NAME,
            VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_SD,
            VideoLinkEntry.COLUMN_NAME_VIDEO_ID,
            VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_HD,
            VideoLinkEntry.COLUMN_NAME_TITLE,
        };
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The file name is bound through "?", so quotes or other SQL characters in it cannot
        // change the statement.
        Cursor c = db.query(VideoLinkEntry.TABLE_NAME, projection, VideoLinkEntry.COLUMN_NAME_FILE_NAME + "=?",
                new String[]{fileName}, null, null, null);
        VideoLink link = null;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                String videoId = c.getString(c.getColumnIndexOrThrow(VideoLinkEntry.COLUMN_NAME_VIDEO_ID));
                String title = c.getString(c.getColumnIndexOrThrow(VideoLinkEntry.COLUMN_NAME_TITLE));
                String linkSd = c.getString(c.getColumnIndexOrThrow(VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_SD));
                String linkHd = c.getString(c.getColumnIndexOrThrow(VideoLinkEntry.COLUMN_NAME_VIDEO_LINK_HD));
                link = new VideoLink(title, videoId, fileName, linkSd, linkHd);
            }
            c.close();
        }
        db.close();
        return link;
    }

    /**
     * Returns true when one or more rows have this file name, and false when none do. Only _ID is
     * projected, because the row count is all that is needed.
     */
    public boolean isExist(String fileName) {
        String[] projection = {
                VideoLinkEntry._ID,
        };
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.query(VideoLinkEntry.TABLE_NAME, projection, VideoLinkEntry.COLUMN_NAME_FILE_NAME + "=?",
                new String[]{fileName}, null, null, null);
        boolean ret = false;
        if (c != null) {
            if (c.getCount() > 0) {
                ret = true;
            } else {
                ret = false;
            }
            c.close();
        }
        db.close();
        return ret;
    }

    /**
     * The parameter is compared with the file name column, and every row with that file name is
     * deleted.
     */
    public void removeLink(String link) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(VideoLinkEntry.TABLE_NAME, VideoLinkEntry.COLUMN_NAME_FILE_NAME + "=?", new String[]{link});
        db.close();
    }

    /**
     * The fields are private, but addNewLink reads them directly, which Java allows for members of
     * a nested class.
     */
    public static class VideoLink {
        private String title;
        private String videoId;
        private String fileName;
        private String videoLinkSd;
        private String videoLinkHd;

        public VideoLink(String title, String videoId, String fileName, String videoLinkSd, String videoLinkHd) {
            this.title = title;
            this.videoId = videoId;
            this.fileName = fileName;
            this.videoLinkSd = videoLinkSd;
            this.videoLinkHd = videoLinkHd;
        }

        public String getTitle() {
            return title;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getVideoLinkSd() {
            return videoLinkSd;
        }

        public String getVideoLinkHd() {
            return videoLinkHd;
        }
    }
}
