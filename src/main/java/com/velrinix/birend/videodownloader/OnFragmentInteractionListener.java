/*
 * Declares the callbacks that fragments use to reach the component hosting them: sharing to social
 * apps by element id or by local file, starting downloads and playback, showing dialogs, toggling
 * the bottom banner and toolbar, registering back-press listeners, handing out the shared helper
 * and database adapter, and switching between the app's screens.
 */
package com.velrinix.birend.videodownloader;

import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import com.velrinix.birend.videodownloader.db.DBAdapter;
import com.velrinix.birend.videodownloader.helper.FbHelper;
import com.velrinix.birend.videodownloader.helper.OnBackPressedListener;
import com.velrinix.birend.videodownloader.model.FbFriend;
import com.velrinix.birend.videodownloader.model.FbPage;
import com.velrinix.birend.videodownloader.model.FbVideo;

import java.io.File;

public interface OnFragmentInteractionListener {
    /**
     * One overload takes a local video Uri and the other an element id string; callers pick by
     * what they hold.
     */
    void shareViaFacebook(Uri video, String title, String description);

    void shareViaFacebook(String elementId, String title, String description);

    void shareViaTwitter(String elementId, String title, String description);

    /**
     * The Instagram and WhatsApp file variants take a filename, while the link variants take an
     * element id.
     */
    void shareViaInstagram(String filename, String title, String description);

    void shareLinkViaWhatsapp(String elementId, String title, String description);

    void shareViaWhatsapp(String filename, String title, String description);

    /**
     * Passes both the video model and a separate source string plus the target File, so the caller
     * decides the destination before the download starts.
     */
    void downloadVideo(FbVideo video, String source, File file, boolean isShareAfter);

    void showRateDialog();

    void updateToolbar(int titleResId, int colorResId);

    PopupMenu getShareMenu(View view);

    void hideBottomBanner();

    void showBottomBanner();

    void playVideo(String url);

    void showDownloadDialog(FbVideo video);

    /**
     * Listeners added here are held by the implementer until passed to the paired remove method.
     */
    void addOnBackListener(OnBackPressedListener listener);

    void removeOnBackListener(OnBackPressedListener listener);

    FbHelper getFbHelper();

    DBAdapter getDbAdapter();

    void logoff();

    void toExplorer();

    void toUploadedVideos();

    void toTaggedVideos();

    void toPageVideos(int resIdTitle, FbPage page);

    void toPages();

    void toFriendVideos(FbFriend friend);

    void toFriends();

    void toFunnyPages();

    void toDownloaded();
}
