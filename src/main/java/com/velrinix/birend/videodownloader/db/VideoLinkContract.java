/*
 * Names the table and the columns of the video link store. VideoLinkEntry inherits the _ID column
 * name from BaseColumns, and the helper's CREATE statement and DBAdapter's queries both use these
 * constants.
 */
package com.velrinix.birend.videodownloader.db;

import android.provider.BaseColumns;

public final class VideoLinkContract {

    public static abstract class VideoLinkEntry implements BaseColumns {

        public static final String TABLE_NAME = "video";
        public static final String COLUMN_NAME_FILE_NAME = "fileName";
        public static final String COLUMN_NAME_VIDEO_ID = "videoId";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_VIDEO_LINK_HD = "videoLinkHd";
        public static final String COLUMN_NAME_VIDEO_LINK_SD = "videoLinkSd";

    }
}
