/*
 * Holds app-wide compile-time settings: which ad type each screen event uses, Graph API query keys
 * and URL prefixes, the save folder name, grid column counts and a splash delay. One boolean flag
 * drives the ternaries that pick each ad placement and the banner visibility, and the two query
 * methods scan the four placement fields to tell whether an ad type is used anywhere.
 */
package com.velrinix.birend.videodownloader;

public class AppConstants {
    public enum AdsType {
        NONE,
        MOBILECORE,
        ADMOB
    }
    /**
     * Setting this to true turns every placement below to NONE, sets the main-screen banner to
     * hidden and sets SHOW_BOTTOM_BANNER to false; all are static final constants, so the change
     * needs a rebuild.
     */
    public final static boolean HIDE_FOR_REVIEW = false;
    public static final boolean HIDE_BOTTOM_BANNER_ON_MAIN_SCREEN = HIDE_FOR_REVIEW ? true : false;
    public static final AdsType SHOW_ADS_START = HIDE_FOR_REVIEW ? AdsType.NONE : AdsType.MOBILECORE;
    public static final AdsType SHOW_ADS_EXIT = HIDE_FOR_REVIEW ? AdsType.NONE : AdsType.MOBILECORE;
    public static final AdsType SHOW_ADS_BETWEEN_SCREEN = HIDE_FOR_REVIEW ? AdsType.NONE : AdsType.ADMOB;
    public static final AdsType SHOW_ADS_DOWNLOAD_START = HIDE_FOR_REVIEW ? AdsType.NONE : AdsType.NONE;
    public static final boolean SHOW_BOTTOM_BANNER = HIDE_FOR_REVIEW ? false : true;
    public static final String NEEDED_PERMISSIONS = "user_friends,user_likes,user_videos";
    public static final String FOLDER_NAME = "/Saved Videos/";
    public static final int SCALE_COEFFICIENT = 10;
    public static final int ADS_SCREENS_COUNT = 5;

    public static final String FB_REDIRECT_VIDEO_PREFIX = "https://m.facebook.com/video_redirect/?src=";
    public static final String FB_EMBED_VIDEO_LINK = "https://www.facebook.com/video/embed?video_id=";
    public static final String FB_EXPLORER_URL = "https://m.facebook.com";
    public static final String FB_GRAPH_API_FIELDS = "fields";
    public static final String FB_GRAPH_API_LIMIT = "limit";
    public static final String FB_GRAPH_API_AFTER = "after";
    public static final String FB_GRAPH_API_LIMIT_COUNT = "25";

    //layout constants
    public static final int GRID_COLUMN_P = 3;
    public static final int GRID_COLUMN_L = 4;
    public static final long SPLASH_DELAY = 3000;


    /**
     * True if any of the four placement fields is MOBILECORE; with the flag false, START and EXIT
     * match, so it returns true, while with the flag true every field is NONE and it returns
     * false.
     */
    public static boolean isMobilecoreShow(){
        return SHOW_ADS_START == AdsType.MOBILECORE ||
                SHOW_ADS_EXIT  == AdsType.MOBILECORE ||
                SHOW_ADS_BETWEEN_SCREEN  == AdsType.MOBILECORE ||
                SHOW_ADS_DOWNLOAD_START  == AdsType.MOBILECORE ;
    }

    /**
     * Same scan for ADMOB, where only the between-screen placement can match.
     */
    public static boolean isAdmobShow(){
        return SHOW_ADS_START == AdsType.ADMOB ||
                SHOW_ADS_EXIT  == AdsType.ADMOB ||
                SHOW_ADS_BETWEEN_SCREEN  == AdsType.ADMOB ||
                SHOW_ADS_DOWNLOAD_START  == AdsType.ADMOB ;
    }

}
