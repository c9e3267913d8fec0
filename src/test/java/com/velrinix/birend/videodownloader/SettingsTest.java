/*
 * Opens SettingsActivity the way the main screen does, through its settings menu item. The tests
 * check that the toggles and the picked save folder are written to SettingsHelper. They also check
 * that logout hands control back to the main activity, which clears the cookies and starts
 * LoginActivity, and that the recommend row's rate button opens the store page.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The settings screen, opened from the main screen's menu.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Clicks the menu item, takes the intent the main activity started and builds SettingsActivity
     * from that same intent. The result can later be delivered back against that intent.
     */
    private SettingsActivity openSettings(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void togglesAndTheChosenFolderAreKept() throws Exception {
        SettingsActivity settings = openSettings(startMain());
        settings.findViewById(R.id.button_hq_video).performClick();
        settings.findViewById(R.id.button_notification).performClick();
        // A fresh SettingsHelper is built, so the checks read what was stored rather than the
        // shared instance's fields.
        SettingsHelper reloaded = new SettingsHelper(app);
        // One click each turns HD on and notifications off, starting from their initial states.
        assertTrue(reloaded.isSaveInHd());
        assertFalse(reloaded.isNotificationsEnabled());

        settings.findViewById(R.id.layout_destination).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is asked for directory mode; -1 as the default makes a missing extra fail the
        // check.
        assertEquals(FilePickerActivity.MODE_DIR, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        File chosen = new File(app.getFilesDir(), "Movies");
        // The picker's answer is delivered straight to settings as an OK result carrying a file
        // Uri.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The stored path is the folder path plus a trailing slash, for example files/Movies
        // becomes files/Movies/. The destination label shows the same string.
        assertEquals(chosen.getPath() + "/", new SettingsHelper(app).getSavePath());
        assertEquals(chosen.getPath() + "/", ((TextView) settings.findViewById(R.id.destination_i_s)).getText().toString());
    }

    @Test
    public void logoutReturnsToTheMainScreenWhichLogsOff() throws Exception {
        // Cookies are set first so there is something for logout to clear.
        SettingsHelper.getInstance().setFbCookies("c_user=1");
        MainActivity main = startMain();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.layout_logout).performClick();
        // Logout only finishes settings; the main activity logs off when it receives the result.
        assertTrue(settings.isFinishing());

        // Passes settings' result code and intent back to main, as would happen when settings
        // finishes.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        assertNull(SettingsHelper.getInstance().getFbCookies());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void recommendShowsTheRateDialogWhoseRateOpensTheStorePage() throws Exception {
        SettingsActivity settings = openSettings(startMain());
        settings.findViewById(R.id.layout_recommend).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a market view for this app's package and sets the do-not-show
        // flag, while settings stays open.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        assertTrue(SettingsHelper.getInstance().getDoNotShow());
        assertFalse(settings.isFinishing());
    }
}
