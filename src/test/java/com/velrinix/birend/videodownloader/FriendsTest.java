/*
 * Tests of the friends screen and a friend's videos, all read from pages the fake server serves.
 * Without saved cookies, the screen shows a login WebView, and when its page finishes the cookies
 * CookieManager holds are saved. Friends then load page after page by following "See more" links,
 * and the list is saved in the settings. A saved friend's item leads through the mobile "me" page
 * and a redirect to a videos page, whose links become FbVideo items. Failures show toasts, and a
 * "me" page that asks to log in clears the saved cookies.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velrinix.birend.videodownloader.fragment.LoginDlgFragment;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbFriend;
import com.velrinix.birend.videodownloader.model.FbVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * Friends and their videos, scraped from the mobile site with the session's cookies.
 */
public class FriendsTest extends AppTestBase {
    private static final String COOKIES = "c_user=1; xs=abc";
    /**
     * The first page holds one friend and a "See more" link whose query, ppk=1, selects the second
     * page's answer.
     */
    private static final String FRIENDS_1 = "<html><body><div id=\"friends_center_main\"><table><tr>"
            + "<td class=\"v s\"><a href=\"/friends/hovercard/mbasic/?uid=201&amp;refid=5\">Carl Doe</a></td></tr></table>"
            + "<div id=\"u_0_0\"><a href=\"/friends/center/friends/?ppk=1\">See more</a></div></div></body></html>";
    /**
     * Having no "See more" link, this page ends the paging.
     */
    private static final String FRIENDS_2 = "<html><body><div id=\"friends_center_main\"><table><tr>"
            + "<td class=\"v s\"><a href=\"/friends/hovercard/mbasic/?uid=202&amp;refid=5\">Dana Fox</a></td></tr></table>"
            + "</div></body></html>";
    /**
     * The target input's value 1 is what later shows up as the saved Facebook id.
     */
    private static final String ME = "<html><body><form><input name=\"target\" value=\"1\"></form></body></html>";

    private static LoginDlgFragment loginDialog(MainActivity main) {
        return (LoginDlgFragment) shown(main).getChildFragmentManager().findFragmentByTag("login");
    }

    @Test
    public void friendsWaitForTheMobileSiteLoginThenLoadPageAfterPage() throws Exception {
        facebook.answer("m.facebook.com/friends/center/friends", FRIENDS_1);
        facebook.answer("m.facebook.com/friends/center/friends/?ppk=1", FRIENDS_2);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_friends);
        LoginDlgFragment dialog = loginDialog(main);
        // The login dialog's view is the WebView itself.
        WebView webView = (WebView) dialog.getView();
        assertEquals(AppConstants.FB_EXPLORER_URL, shadowOf(webView).getLastLoadedUrl());

        // The two cookies are set one at a time. The check after onPageFinished expects them saved
        // as one "c_user=1; xs=abc" string.
        CookieManager.getInstance().setCookie(AppConstants.FB_EXPLORER_URL, "c_user=1");
        CookieManager.getInstance().setCookie(AppConstants.FB_EXPLORER_URL, "xs=abc");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConstants.FB_EXPLORER_URL);
        assertEquals(COOKIES, SettingsHelper.getInstance().getFbCookies());

        // Waits for both the adapter count and the laid-out child count, so the texts are read
        // only after the rows exist.
        waitFor(() -> list(main).getCount() == 3 && list(main).getChildCount() == 3);
        assertEquals(Arrays.asList("Friends", "Carl Doe", "Dana Fox", "Refresh"), texts(shown(main).getView()));
        // The saved cookies are sent with the friends request, recorded under its path with the
        // trailing slash.
        assertEquals(COOKIES, facebook.cookies.get("m.facebook.com/friends/center/friends/"));
        assertEquals(2, SettingsHelper.getInstance().loadFriends().size());
    }

    @Test
    public void cancellingTheMobileSiteLoginShowsTheNeedToLogInError() throws Exception {
        MainActivity main = startMain();
        tapMenu(main, R.string.action_friends);
        // Cancelling the dialog leaves no cookies saved and shows the need-to-log-in toast.
        loginDialog(main).getDialog().cancel();
        idle();
        assertEquals(main.getString(R.string.need_fb_login), ShadowToast.getTextOfLatestToast());
        assertNull(SettingsHelper.getInstance().getFbCookies());
    }

    @Test
    public void aFriendsVideosAreReadFromTheFriendsPage() throws Exception {
        FbFriend friend = new FbFriend();
        friend.id = "201";
        friend.name = "Carl Doe";
        // With a saved friend list, the screen shows that list without asking the friends pages.
        SettingsHelper.getInstance().saveFriends(Collections.singletonList(friend));
        SettingsHelper.getInstance().setFbCookies(COOKIES);
        facebook.answer("m.facebook.com/me", ME);
        // The profile by id redirects to a named path with ?_rdr; the final assertion shows the
        // redirect was followed.
        facebook.redirect("m.facebook.com/201", "/carl.doe?_rdr");
        facebook.answer("m.facebook.com/carl.doe", "<html><head><title>Carl Doe</title></head></html>");
        // The link holds the percent-encoded video source in its src parameter, the video id in
        // data-store, and the cover URL in the background-image style.
        facebook.answer("www.facebook.com/carl.doe/videos_by", "<html><body>"
                + "<a href=\"/video_redirect/?src=https%3A%2F%2Fvideo.xx.fbcdn.net%2Fv%2F301.mp4%3Foh%3D1&amp;source=media\""
                + " data-store='{\"videoID\":\"301\"}'><i style='background-image: url(\"https://scontent.xx.fbcdn.net/301.jpg\")'></i></a>"
                + "</body></html>");
        MainActivity main = startMain();
        tapMenu(main, R.string.action_friends);
        waitFor(() -> list(main).getCount() == 2 && list(main).getChildCount() == 2);
        list(main).performItemClick(list(main).getChildAt(0), 0, 0);
        idle();

        waitFor(() -> showsItems(list(main), 1));
        assertEquals(Arrays.asList("Friend's videos", "301", "Carl Doe"), texts(shown(main).getView()));
        FbVideo video = (FbVideo) list(main).getItemAtPosition(0);
        assertEquals("https://video.xx.fbcdn.net/v/301.mp4?oh=1", video.source);
        assertEquals("https://scontent.xx.fbcdn.net/301.jpg", video.coverUrl);
        // The id is read from the "me" page while the friend's videos load.
        assertEquals("1", SettingsHelper.getInstance().getFbId());
        assertTrue(facebook.requests.contains("m.facebook.com/carl.doe?_rdr"));
    }

    @Test
    public void noFriendsShowTheNothingFoundMessage() throws Exception {
        SettingsHelper.getInstance().setFbCookies(COOKIES);
        facebook.answer("m.facebook.com/me", ME);
        // An empty friends container is enough for the nothing-found message.
        facebook.answer("m.facebook.com/friends/center/friends", "<html><body><div id=\"friends_center_main\"></div></body></html>");
        MainActivity main = startMain();
        tapMenu(main, R.string.action_friends);
        waitFor(() -> texts(shown(main).getView()).contains(main.getString(R.string.no_friends_found)));
    }

    @Test
    public void refusedOrLoggedOutRequestsShowTheirErrors() throws Exception {
        SettingsHelper.getInstance().setFbCookies(COOKIES);
        facebook.answer("m.facebook.com/me", ME);
        // A 500 answer for the friends page shows the failed_load_data_error toast.
        facebook.fail("m.facebook.com/friends/center/friends", 500);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_friends);
        waitFor(() -> main.getString(R.string.failed_load_data_error).equals(ShadowToast.getTextOfLatestToast()));

        // A mobile page that asks to log in means the saved session is over: its cookies go.
        facebook.answer("m.facebook.com/me", "<html><body><form><input name=\"login\"></form></body></html>");
        // Clicking the list's first row starts a new load, which now meets the login form and
        // shows the failed_load_data toast.
        list(main).performItemClick(list(main).getChildAt(0), 0, 0);
        waitFor(() -> main.getString(R.string.failed_load_data).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SettingsHelper.getInstance().getFbCookies());
    }
}
