/*
 * Stores the app's preferences in the default SharedPreferences for the given Context. The HD
 * flag, language, notifications flag, save path and do-not-show flag are read once into fields by
 * the constructor. Each of their setters changes one field and then rewrites all five through
 * updateSettings. Cookies, user id and the friend list skip that cache and go straight to
 * SharedPreferences on every call. createInstance must run before getInstance, which otherwise
 * throws.
 */
package com.velrinix.birend.videodownloader.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velrinix.birend.videodownloader.AppConstants;
import com.velrinix.birend.videodownloader.model.FbFriend;

import java.util.List;

public class SettingsHelper {

    private static final String PREF_DEFAULT_LANGUAGE = "pref.language";
    private static final String PREF_SAVE_HD = "pref.save.hd";
    private static final String PREF_NOTIFICATIONS = "pref.notifications";
    private static final String PREF_SAVE_PATH = "pref.save.path";
    private static final String PREF_FB_COOKIES = "pref.fb.cookies";
    private static final String PREF_FB_FRIENDS = "pref.fb.friends";
    private static final String PREF_FB_ID = "pref.fb.id";
    private static final String PREF_DO_NOT_SHOW = "pref.do.not.show";


    /**
     * Only createInstance sets this; the public constructor still lets callers build separate
     * instances, each with its own cached fields.
     */
    private static SettingsHelper mInstance;

    /**
     * Cached copies of stored values; the getters return these without rereading
     * SharedPreferences.
     */
    private boolean mIsSaveInHd = false;
    private String mDefaultLanguage = null;
    private boolean mNotification = false;
    private String mPath = null;
    private boolean mDoNotShow;

    private SharedPreferences mSettings;

    public SettingsHelper(Context context) {
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        loadDefaults(context);
    }

    /**
     * Only the first call's Context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static SettingsHelper createInstance(Context context) {
        if (mInstance == null)
            mInstance = new SettingsHelper(context);
        return mInstance;
    }

    /**
     * Defaults used when a key is absent: HD off, language null, notifications on, path null,
     * do-not-show off.
     */
    private void loadDefaults(Context context){
        mIsSaveInHd = mSettings.getBoolean(PREF_SAVE_HD, false);
        mDefaultLanguage = mSettings.getString(PREF_DEFAULT_LANGUAGE, null);

        //Notifications default is enabled
        mNotification = mSettings.getBoolean(PREF_NOTIFICATIONS, true);

        //Default null = use the default save folder
        mPath = mSettings.getString(PREF_SAVE_PATH, null);

        //Do-not-show flag defaults to false
        mDoNotShow = mSettings.getBoolean(PREF_DO_NOT_SHOW, false);
    }

    /**
     * Throws instead of creating lazily because no Context is available here to build one.
     */
    public static SettingsHelper getInstance() {
        if (mInstance == null)
            throw new NullPointerException("You must create the instance before call get instance");
        return mInstance;
    }

    public boolean isSaveInHd() {
        return mIsSaveInHd;
    }

    public void setSaveInHd(boolean isSaveHd) {
        mIsSaveInHd = isSaveHd;
        updateSettings();
    }

    /**
     * Writes all cached values in one editor, so a setter for one value also persists the current
     * state of the others. A null language or path removes its key, so the next load falls back to
     * null. commit writes synchronously on the calling thread.
     */
    private void updateSettings() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(PREF_SAVE_HD, mIsSaveInHd);
        editor.putBoolean(PREF_NOTIFICATIONS,mNotification);
        if(mDefaultLanguage == null){
            editor.remove(PREF_DEFAULT_LANGUAGE);
        } else
            editor.putString(PREF_DEFAULT_LANGUAGE,mDefaultLanguage);

        if(mPath == null)
            editor.remove(PREF_SAVE_PATH);
        else
            editor.putString(PREF_SAVE_PATH,mPath);

        editor.putBoolean(PREF_DO_NOT_SHOW, mDoNotShow);

        editor.commit();
    }

    public boolean isNotificationsEnabled() {
        return mNotification;
    }

    public void enableNotifications(boolean isEnable){
        mNotification = isEnable;
        updateSettings();
    }

    /**
     * A stored custom path wins; otherwise the external storage root is joined to
     * AppConstants.FOLDER_NAME with no separator added, e.g. root "/sdcard" gives "/sdcard" +
     * FOLDER_NAME.
     */
    public String getSavePath(){
        if(mPath != null)
            return mPath;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path+AppConstants.FOLDER_NAME;
    }

    public void setSavePath(String path){
        mPath = path;
        updateSettings();
    }

    public boolean getDoNotShow() {
        return mDoNotShow;
    }

    public void setDoNotShow(boolean doNotShow) {
        mDoNotShow = doNotShow;
        updateSettings();
    }

    /**
     * After this, getSavePath returns the default folder again.
     */
    public void resetSavePath() {
        mPath = null;
        updateSettings();
    }

    //Facebook options
    public String getFbCookies(){
        // Returns null when no cookies are stored.
        return mSettings.getString(PREF_FB_COOKIES, null);
    }

    /**
     * A null argument deletes the key rather than storing null; apply writes to disk
     * asynchronously but the new value is readable at once.
     */
    public void setFbCookies(String cookies){
        if(cookies != null)
            mSettings.edit().putString(PREF_FB_COOKIES,cookies).apply();
        else
            mSettings.edit().remove(PREF_FB_COOKIES).apply();
    }

    /**
     * The list is stored as one JSON string built with FbFriend's ArrayList type; null removes the
     * key. The catch path calls this method again with null, which only removes the key, so it
     * cannot recurse further.
     */
    public void saveFriends (List<FbFriend> friendList){
        if(friendList == null)
            mSettings.edit().remove(PREF_FB_FRIENDS).commit();
        else {
            try {
                mSettings.edit().putString(PREF_FB_FRIENDS, new Gson().toJson(friendList, FbFriend.getListType())).commit();
            } catch (JsonSyntaxException e){
                e.printStackTrace();
                saveFriends(null);
            }
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse; a stored
     * empty list comes back as an empty list.
     */
    public List<FbFriend> loadFriends(){
        String friend = mSettings.getString(PREF_FB_FRIENDS,null);
        if(friend == null)
            return null;
        try {
            return new Gson().fromJson(friend,FbFriend.getListType());
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }

    public String getFbId(){
        return mSettings.getString(PREF_FB_ID, null);
    }

    /**
     * Same null-means-remove rule as setFbCookies.
     */
    public void setFbId(String fbId){
        if(fbId != null)
            mSettings.edit().putString(PREF_FB_ID,fbId).apply();
        else
            mSettings.edit().remove(PREF_FB_ID).apply();
    }
}
