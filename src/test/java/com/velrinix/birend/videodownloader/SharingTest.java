/*
 * Checks the share menu of the download dialog for one video parsed from JSON. Instagram shares
 * the downloaded file once its download completes, while Facebook, Twitter and WhatsApp share the
 * video's embed link. share() opens the dialog and picks a menu item each time. Each resulting
 * intent is read with getNextStartedActivity.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.velrinix.birend.videodownloader.fragment.DownloadDialog;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/**
 * Sharing a video from the download dialog's share menu, and the share prompt of a completed
 * download.
 */
public class SharingTest extends AppTestBase {
    /**
     * The embed link for video id 101, the id used in share(); every link share must carry it.
     */
    private static final String EMBED = "https://www.facebook.com/video/embed?video_id=101";

    /**
     * Set at the start of each test and used by share().
     */
    private MainActivity main;

    /**
     * Shows the download dialog for the sample video, taps its share button, then calls the
     * popup's click listener directly with the menu item found by id.
     */
    private void share(int item) {
        main.showDownloadDialog(new Gson().fromJson("{\"id\":\"101\",\"name\":\"Beach day\","
                + "\"source\":\"https://video.xx.fbcdn.net/v/101.mp4\"}", FbVideo.class));
        idle();
        // The dialog is found by its fragment tag save.
        DownloadDialog dialog = (DownloadDialog) main.getSupportFragmentManager().findFragmentByTag("save");
        dialog.getDialog().findViewById(R.id.share).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /**
     * Clicks the given button of the latest dialog and runs pending work.
     */
    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    @Test
    public void aCompletedDownloadAsksToShareItToInstagram() throws Exception {
        main = startMain();
        share(R.id.action_share_instagram);
        // Answering yes enqueues a download request with DownloadManager.
        answer(DialogInterface.BUTTON_POSITIVE);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // The last request's id is taken as the request count minus one.
        long id = shadowDm.getRequestCount() - 1;
        // Marked successful so the completion handling treats the download as done.
        shadowOf(shadowDm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The completion broadcast carries that id, as DownloadManager would send it.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // The completion dialog names the video's title.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Download of Beach day completed"));
        // Yes sends the file to the Instagram package as EXTRA_STREAM: a file Uri made from the
        // save path, the id and .mp4.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(Uri.fromFile(new File(SettingsHelper.getInstance().getSavePath() + "101.mp4")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theVideosEmbedLinkIsSharedToFacebookTwitterAndWhatsapp() throws Exception {
        main = startMain();
        // Facebook sharing starts the SDK's FacebookActivity with the link somewhere in its
        // extras.
        share(R.id.action_share_facebook);
        Intent facebookShare = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebookShare.getComponent().getClassName());
        assertTrue(facebookShare.getExtras().toString().contains(EMBED));

        // Twitter opens a view intent whose text and url query parameters hold the title and the
        // link.
        share(R.id.action_share_twitter);
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("Beach day", tweet.getData().getQueryParameter("text"));
        assertEquals(EMBED, tweet.getData().getQueryParameter("url"));

        // WhatsApp gets plain text: the title, a newline, then the link.
        share(R.id.action_share_whatsapp);
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("text/plain", whatsapp.getType());
        assertEquals("Beach day\n" + EMBED, whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }
}
