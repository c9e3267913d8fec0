package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.velrinix.birend.videodownloader.db.DBAdapter;
import com.velrinix.birend.videodownloader.fragment.DownloadedVideosFragment;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The downloaded videos: the .mp4 files of the save folder, to play, share and delete.
 */
public class DownloadedVideosTest extends AppTestBase {
    /**
     * first and second are set by openDownloaded and stay null in a test until it runs.
     */
    private File first;
    private File second;

    private MainActivity openDownloaded() throws Exception {
        File folder = new File(SettingsHelper.getInstance().getSavePath());
        // mkdirs must report that it created the folder, so openDownloaded works only once per
        // test, on a save folder that does not exist yet.
        assertTrue(folder.mkdirs());
        first = new File(folder, "101.mp4");
        second = new File(folder, "102.mp4");
        // notes.txt is there to show that only .mp4 files are listed: the grid count that follows
        // is 2, not 3.
        assertTrue(first.createNewFile() && second.createNewFile() && new File(folder, "notes.txt").createNewFile());
        MainActivity main = startMain();
        tapMenu(main, R.string.action_downloaded);
        assertTrue(shown(main) instanceof DownloadedVideosFragment);
        return main;
    }

    private static GridView grid(MainActivity main) {
        // Looks the grid up again on every call, so it always follows the fragment shown at that
        // moment.
        return (GridView) shown(main).getView().findViewById(R.id.items);
    }

    private static int position(MainActivity main, File file) {
        for (int i = 0; i < grid(main).getCount(); i++) {
            if (grid(main).getItemAtPosition(i).equals("file://" + file.getAbsolutePath())) {
                return i;
            }
        }
        return -1;
    }

    private static void menu(MainActivity main, File file, int item) {
        int position = position(main, file);
        // getChildAt(position) treats the adapter position as a child index, which holds only
        // while the grid is unscrolled and its first child is item 0. The listener is called
        // directly instead of through a real touch.
        grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), grid(main).getChildAt(position), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup opened by the long press is taken as the latest one, and its item click is
        // delivered through the shadow's listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void theSavedVideosAreListedAndATapPlaysOne() throws Exception {
        MainActivity main = openDownloaded();
        assertEquals(2, grid(main).getCount());
        int position = position(main, first);
        grid(main).performItemClick(grid(main).getChildAt(position), position, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + first.getAbsolutePath(), play.getDataString());
    }

    @Test
    public void aRecycledCellShowsItsOwnThumbnailAgain() throws Exception {
        MainActivity main = openDownloaded();
        // The first video has a frame for its thumbnail; the second has none, so its load fails.
        DataSource video = DataSource.toDataSource(first.getAbsolutePath());
        // Metadata and a frame are registered only for the first file's path, so the second file
        // has nothing to read and its thumbnail load fails.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ListAdapter adapter = grid(main).getAdapter();
        // A null convertView makes the adapter inflate a new cell, and the same cell object is
        // reused in the steps below.
        View cell = adapter.getView(position(main, first), null, grid(main));
        View thumb = cell.findViewById(R.id.thumb);
        waitFor(() -> thumb.getVisibility() == View.VISIBLE);

        // Scrolled to the second video and back before its load ends.
        adapter.getView(position(main, second), cell, grid(main));
        // The wait that follows passes only if the first video's thumbnail becomes visible again
        // in the reused cell, whatever the second video's failed load does to it.
        adapter.getView(position(main, first), cell, grid(main));
        waitFor(() -> thumb.getVisibility() == View.VISIBLE);
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
        MainActivity main = openDownloaded();
        // The row uses the absolute path as its file name with no links, matching how getLink
        // looks it up after the delete.
        main.getDbAdapter().addNewLink(new DBAdapter.VideoLink("Beach day", "101", first.getAbsolutePath(), null, null));
        menu(main, first, R.id.action_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question names the full path of the file, in the form "Delete <path>?".
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Delete " + first.getAbsolutePath() + "?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.exists());
        assertNull(main.getDbAdapter().getLink(first.getAbsolutePath()));
        // The grid drops the deleted item, leaving only the second video.
        assertEquals(1, grid(main).getCount());
    }

    @Test
    public void deleteMultipleShowsEachDeleteButtonUntilOk() throws Exception {
        MainActivity main = openDownloaded();
        // The delete-multiple mode makes the OK button and every visible cell's delete button
        // visible.
        menu(main, first, R.id.action_delete_multiple);
        View ok = shown(main).getView().findViewById(R.id.button_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        for (int i = 0; i < grid(main).getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid(main).getChildAt(i).findViewById(R.id.delete).getVisibility());
        }
        // The per-cell delete removes the file at once, with no confirmation dialog in between.
        grid(main).getChildAt(position(main, second)).findViewById(R.id.delete).performClick();
        idle();
        assertFalse(second.exists());

        ok.performClick();
        idle();
        assertEquals(View.GONE, ok.getVisibility());
        // Only child 0 is checked because one video is left after the earlier delete.
        assertEquals(View.GONE, grid(main).getChildAt(0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void aVideoWithoutItsRowIsSharedAsAFile() throws Exception {
        MainActivity main = openDownloaded();
        // The first file has no row, so the share sends the file's own URI as the stream to the
        // package named on the intent.
        menu(main, first, R.id.action_share_whatsapp);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
