/*
 * Checks the uploaded and tagged video lists. Pages come from Graph API responses, and the list
 * follows the after cursor. Rows show the title, the owner and a formatted time, and a tap opens
 * the download dialog. Empty or failed responses leave an empty list showing the not-found text.
 * PAGE_1 and PAGE_2 are reused by PagesTest.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrinix.birend.videodownloader.fragment.DownloadDialog;
import com.velrinix.birend.videodownloader.fragment.VideosFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Uploaded and tagged videos from the Graph API, page after page.
 */
public class VideosTest extends AppTestBase {
    /**
     * One video with a name, an owner, a creation time and a source, plus after cursor A1, which
     * makes the list ask for a next page.
     */
    static final String PAGE_1 = "{\"data\":[{\"id\":\"101\",\"name\":\"Beach day\",\"from\":{\"id\":\"1\",\"name\":\"Ann Lee\"},"
            + "\"created_time\":\"2015-06-01T12:00:00+0000\",\"source\":\"https://video.xx.fbcdn.net/v/101.mp4\"}],"
            + "\"paging\":{\"cursors\":{\"before\":\"B1\",\"after\":\"A1\"}}}";
    /**
     * One video with only a description and no time, and no after cursor, so the list stops after
     * it.
     */
    static final String PAGE_2 = "{\"data\":[{\"id\":\"102\",\"description\":\"Party\",\"from\":{\"id\":\"2\",\"name\":\"Bob Roe\"},"
            + "\"source\":\"https://video.xx.fbcdn.net/v/102.mp4\"}],\"paging\":{\"cursors\":{\"before\":\"B2\"}}}";

    @Test
    public void uploadedVideosLoadPageAfterPageAndOpenTheDownloadDialog() throws Exception {
        facebook.answer("graph.facebook.com/me/videos/uploaded", PAGE_1);
        facebook.answer("graph.facebook.com/me/videos/uploaded?after=A1", PAGE_2);
        MainActivity main = startMain();
        tapMenu(main, R.string.action_uploaded);
        assertTrue(shown(main) instanceof VideosFragment);

        waitFor(() -> showsItems(list(main), 2));
        // The next-page request carries after=A1, taken from PAGE_1.
        assertTrue(facebook.requests.stream().anyMatch(r -> r.startsWith("graph.facebook.com/me/videos/uploaded?") && r.contains("after=A1")));
        // The second row shows the description in place of the missing name and shows no time,
        // because PAGE_2 has none.
        assertEquals(Arrays.asList("Uploaded videos", "Beach day", "Ann Lee", "Jun 1, 2015", "Party", "Bob Roe"),
                texts(shown(main).getView()));

        // Row 0 is the first video; clicking it opens DownloadDialog under tag save, showing that
        // title.
        list(main).performItemClick(list(main).getChildAt(0), 0, 0);
        idle();
        DownloadDialog dialog = (DownloadDialog) main.getSupportFragmentManager().findFragmentByTag("save");
        assertNotNull(dialog);
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains("Beach day"));
    }

    @Test
    public void taggedVideosShowNotFoundWhenEmpty() throws Exception {
        // An empty data array with no paging ends the list after the first request.
        facebook.answer("graph.facebook.com/me/videos/tagged", "{\"data\":[]}");
        MainActivity main = startMain();
        tapMenu(main, R.string.action_tagged);
        waitFor(() -> texts(shown(main).getView()).contains(main.getString(R.string.videos_not_found)));
        assertTrue(facebook.requests.stream().anyMatch(r -> r.startsWith("graph.facebook.com/me/videos/tagged?")));
        assertEquals(0, list(main).getCount());
    }

    @Test
    public void failedGraphRequestShowsItsError() throws Exception {
        // With the Graph responder stopped the tagged request fails, and the toast shows
        // failed_get_videos.
        facebook.stop();
        MainActivity main = startMain();
        tapMenu(main, R.string.action_tagged);
        waitFor(() -> main.getString(R.string.failed_get_videos).equals(ShadowToast.getTextOfLatestToast()));
        // The pending row goes, and the empty list says so.
        assertEquals(0, list(main).getCount());
        assertTrue(texts(shown(main).getView()).contains(main.getString(R.string.videos_not_found)));
    }
}
