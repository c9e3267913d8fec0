/*
 * Tests of explorer mode, the WebView screen opened from the main menu. They check that the screen
 * loads the explorer URL with JavaScript on and with the saved cookies in CookieManager. They
 * drive the WebView client's shouldOverrideUrlLoading directly: a video-redirect link opens the
 * "save" dialog, and the test reads the dialog's private video by reflection. Back presses first
 * go back in the WebView's history and then return to the main fragment without finishing the
 * activity.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velrinix.birend.videodownloader.fragment.DownloadDialog;
import com.velrinix.birend.videodownloader.fragment.ExplorerModeFragment;
import com.velrinix.birend.videodownloader.fragment.MainFragment;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * Explorer mode: the mobile site in a WebView; a video link opens the download dialog.
 */
public class ExplorerTest extends AppTestBase {

    private static WebView webView(MainActivity main) {
        return (WebView) shown(main).getView().findViewById(R.id.web_view);
    }

    /**
     * Reads the dialog's private mVideo field by reflection; renaming that field breaks this
     * helper.
     */
    private static FbVideo dialogVideo(MainActivity main) throws Exception {
        DownloadDialog dialog = (DownloadDialog) main.getSupportFragmentManager().findFragmentByTag("save");
        java.lang.reflect.Field video = DownloadDialog.class.getDeclaredField("mVideo");
        video.setAccessible(true);
        return (FbVideo) video.get(dialog);
    }

    @Test
    public void explorerBrowsesTheMobileSiteAndAVideoLinkOpensTheDownloadDialog() throws Exception {
        // The cookies saved in the settings are expected to be copied into CookieManager for the
        // explorer URL when the screen opens.
        SettingsHelper.getInstance().setFbCookies("c_user=1; xs=abc");
        MainActivity main = startMain();
        tapMenu(main, R.string.action_explorer);
        assertTrue(shown(main) instanceof ExplorerModeFragment);
        WebView webView = webView(main);
        assertEquals(AppConstants.FB_EXPLORER_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("c_user=1; xs=abc", CookieManager.getInstance().getCookie(AppConstants.FB_EXPLORER_URL));

        ShadowWebView shadow = shadowOf(webView);
        // Returning true means the WebView does not load the link itself. The percent-encoded src
        // comes out decoded, as the assertion below shows, and the id parameter 777 becomes the
        // video's id.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                AppConstants.FB_REDIRECT_VIDEO_PREFIX + "https%3A%2F%2Fvideo.xx.fbcdn.net%2Fv%2F77_n.mp4%3Foh%3D2&id=777"));
        idle();
        FbVideo video = dialogVideo(main);
        assertEquals("https://video.xx.fbcdn.net/v/77_n.mp4?oh=2", video.source);
        assertEquals("777", video.id);

        // Without an id parameter the id is the source's file name less its extension.
        ((DownloadDialog) main.getSupportFragmentManager().findFragmentByTag("save")).dismiss();
        idle();
        // The query of the source, ?oh=3, is dropped as well as the .mp4 extension, which leaves
        // 88_n.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                AppConstants.FB_REDIRECT_VIDEO_PREFIX + "https%3A%2F%2Fvideo.xx.fbcdn.net%2Fv%2F88_n.mp4%3Foh%3D3");
        idle();
        assertEquals("88_n", dialogVideo(main).id);
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesTheScreen() throws Exception {
        MainActivity main = startMain();
        tapMenu(main, R.string.action_explorer);
        WebView webView = webView(main);
        // The shadow's history holds only what the test pushes here, so two entries are added and
        // the first back press has a page to return to.
        shadowOf(webView).pushEntryToHistory(AppConstants.FB_EXPLORER_URL);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.facebook.com/home.php");
        // An ordinary site link is loaded inside the WebView rather than handed elsewhere.
        assertEquals("https://m.facebook.com/home.php", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("https://m.facebook.com/home.php");

        main.onBackPressed();
        idle();
        // The first back press is used by the WebView's goBack, and the explorer screen stays
        // shown.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shown(main) instanceof ExplorerModeFragment);

        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof MainFragment);
        // The second back press returns to the main fragment; the activity keeps running.
        assertFalse(main.isFinishing());
    }
}
