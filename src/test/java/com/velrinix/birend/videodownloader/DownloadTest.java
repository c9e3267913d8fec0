/*
 * Tests of the download dialog, each run on a MainActivity started by the base class. A FbVideo
 * parsed from JSON is shown in the dialog, and the test waits until the dialog's progress view is
 * gone. It then clicks play or download and reads the last DownloadManager request, the started
 * intents and the video table. The fake server can serve an embed page whose escaped JSON holds HD
 * and SD links, and the save-in-HD setting decides which link is queued. When the embed page has
 * no answer, the video's own source is used for both playing and saving.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;

import com.google.gson.Gson;
import com.velrinix.birend.videodownloader.db.DBAdapter;
import com.velrinix.birend.videodownloader.db.VideoLinkDbHelper;
import com.velrinix.birend.videodownloader.fragment.DownloadDialog;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The download dialog: HD and SD links looked up on the embed page, the download, play.
 */
public class DownloadTest extends AppTestBase {
    private static final String SOURCE = "https://video.xx.fbcdn.net/v/101.mp4";
    /**
     * The query string is part of the expected request URI, so the link must be queued exactly as
     * read from the page, query included.
     */
    private static final String HD = "https://video.xx.fbcdn.net/v/101_hd.mp4?oh=1&oe=2";
    private static final String SD = "https://video.xx.fbcdn.net/v/101_sd.mp4";

    /** The embed page carries the player's params as JSON with its punctuation escaped. */
    static String embedPage(String json) {
        // Each entry maps a punctuation character to a two-character code. None of the replacement
        // texts holds a character from the table, so the order of the replacements cannot escape a
        // character twice.
        String[][] escapes = {{"{", "7B"}, {"\"", "22"}, {":", "3A"}, {",", "2C"}, {"[", "5B"}, {"/", "2F"},
                {"?", "3F"}, {"=", "3D"}, {"&", "26"}, {"}", "7D"}, {"]", "5D"}};
        for (String[] escape : escapes) {
            json = json.replace(escape[0], "\\u0025" + escape[1]);
        }
        // The escaped JSON is placed as the second string of a ["params", ...] pair inside a
        // JSCC.init script call, the only script on the page.
        return "<html><body><script>JSCC.init({})[[\"params\",\"" + json + "\"]]</script></body></html>";
    }

    private static FbVideo video() {
        // The id 101 is where the expected file name 101.mp4 comes from. The source serves as the
        // fallback link when no embed page answers.
        return new Gson().fromJson("{\"id\":\"101\",\"name\":\"Beach day\",\"source\":\"" + SOURCE + "\"}", FbVideo.class);
    }

    /**
     * Every call shows a fresh dialog and finds it by the "save" tag. A GONE progress view marks
     * the end of the link lookup, so the buttons and badge are read only after the HD and SD links
     * are known.
     */
    private DownloadDialog open(MainActivity main) throws Exception {
        main.showDownloadDialog(video());
        idle();
        DownloadDialog dialog = (DownloadDialog) main.getSupportFragmentManager().findFragmentByTag("save");
        View progress = dialog.getDialog().findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return dialog;
    }

    private static String badge(DownloadDialog dialog) {
        // Returns the first text inside the HD frame, which the tests expect to read "HD" or "SD"
        // according to the save-in-HD setting.
        return texts(dialog.getDialog().findViewById(R.id.frame_hd)).get(0);
    }

    private static DownloadManager.Request lastRequest(MainActivity main) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Uses the newest request, so each assertion checks only the download just clicked, not
        // earlier ones.
        return dm.getRequest(dm.getRequestCount() - 1);
    }

    private static long rows(MainActivity main, String fileName) {
        // Counts rows of the "video" table whose fileName equals the given full path, through a
        // new helper on the same activity.
        return DatabaseUtils.queryNumEntries(new VideoLinkDbHelper(main).getReadableDatabase(), "video",
                "fileName=?", new String[]{fileName});
    }

    @Test
    public void downloadQueuesTheChosenSourceUnderAFreeNameWithItsRow() throws Exception {
        // The key carries a query part, so the fake server answers any request to that path whose
        // query contains video_id=101.
        facebook.answer("www.facebook.com/video/embed?video_id=101",
                embedPage("{\"video_data\":[{\"hd_src\":\"" + HD + "\",\"sd_src\":\"" + SD + "\"}]}"));
        SettingsHelper.getInstance().setSaveInHd(true);
        // The folder is joined to file names with no separator added, so these checks depend on
        // getSavePath ending in one.
        String folder = SettingsHelper.getInstance().getSavePath();
        MainActivity main = startMain();

        DownloadDialog dialog = open(main);
        assertEquals("HD", badge(dialog));
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains("101.mp4"));
        dialog.getDialog().findViewById(R.id.download).performClick();
        idle();
        assertEquals(HD, shadowOf(lastRequest(main)).getUri().toString());
        assertEquals(new File(folder + "101.mp4").toURI().toString().replace("file:/", "file:///"),
                shadowOf(lastRequest(main)).getDestination().toString());
        // The row is keyed by the full save path and stores the title plus both links, whichever
        // one was queued.
        DBAdapter.VideoLink link = main.getDbAdapter().getLink(folder + "101.mp4");
        assertEquals("Beach day", link.getTitle());
        assertEquals(SD, link.getVideoLinkSd());
        assertEquals(HD, link.getVideoLinkHd());

        // 101.mp4 is taken now: the next download of the video goes to 101-1.mp4, in SD.
        assertTrue(new File(folder + "101.mp4").createNewFile());
        // The setting changes between two dialogs, and the second dialog picks it up: the badge
        // and the queued link both switch to SD.
        SettingsHelper.getInstance().setSaveInHd(false);
        dialog = open(main);
        assertEquals("SD", badge(dialog));
        dialog.getDialog().findViewById(R.id.download).performClick();
        idle();
        assertEquals(SD, shadowOf(lastRequest(main)).getUri().toString());
        assertTrue(shadowOf(lastRequest(main)).getDestination().getPath().endsWith("/101-1.mp4"));

        // The same file name again gets no second row.
        open(main).getDialog().findViewById(R.id.download).performClick();
        // The shadow DownloadManager writes no file, so 101-1.mp4 is still free and the third
        // download reuses that name. That makes a duplicate row possible, which this count rules
        // out.
        idle();
        assertEquals(1, rows(main, folder + "101-1.mp4"));
    }

    @Test
    public void withoutAnEmbedPageThePlainSourceIsPlayedAndSaved() throws Exception {
        // No embed page is registered, so the fake server returns 404 for it and the dialog falls
        // back to the video's source.
        MainActivity main = startMain();
        DownloadDialog dialog = open(main);
        dialog.getDialog().findViewById(R.id.play).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(SOURCE, play.getDataString());
        assertEquals("video/*", play.getType());

        dialog.getDialog().findViewById(R.id.download).performClick();
        idle();
        assertEquals(SOURCE, shadowOf(lastRequest(main)).getUri().toString());
        String file = SettingsHelper.getInstance().getSavePath() + "101.mp4";
        // With no embed links, the source is stored in the row's SD column.
        assertEquals(SOURCE, main.getDbAdapter().getLink(file).getVideoLinkSd());
    }
}
