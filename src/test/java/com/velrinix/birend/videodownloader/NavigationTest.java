/*
 * Drives MainActivity from the main menu into a screen and back again, by the back key and by the
 * up button, and checks that the exit paths end the app. Each test starts the main activity and
 * acts on it. It then checks which fragment is shown, whether the up arrow is on and whether the
 * activity is finishing.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.velrinix.birend.videodownloader.fragment.DownloadedVideosFragment;
import com.velrinix.birend.videodownloader.fragment.MainFragment;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Moving between the main menu and its screens, back and up, the exit path and the banner.
 */
public class NavigationTest extends AppTestBase {

    /**
     * Reads the up arrow from the action bar's display options bit mask. It is on when the
     * DISPLAY_HOME_AS_UP bit survives the AND, so other options set alongside it don't change the
     * result.
     */
    private static boolean upShown(MainActivity main) {
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void aMenuTapOpensItsScreenAndBackOrUpReturnsToTheMenu() throws Exception {
        MainActivity main = startMain();
        // On the main menu the banner starts visible and the up arrow is off.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertFalse(upShown(main));

        tapMenu(main, R.string.action_downloaded);
        assertTrue(shown(main) instanceof DownloadedVideosFragment);
        assertTrue(upShown(main));
        // Back on a sub screen returns to the menu instead of ending the app, and turns the up
        // arrow off again.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof MainFragment);
        assertFalse(upShown(main));

        // From the fifth screen switch on, each switch tries the between-screens ad.
        for (int i = 0; i < 4; i++) {
            // Each round opens a screen and leaves it through the up button. clickMenuItem returns
            // true only when the home item was handled. The activity must still be open after the
            // rounds that try the ad.
            tapMenu(main, R.string.action_downloaded);
            assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
            idle();
            assertTrue(shown(main) instanceof MainFragment);
        }
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnTheMainMenuEndsTheAppThroughTheExitAd() throws Exception {
        MainActivity main = startMain();
        // Back on the main menu itself finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anAnswerToTheExitPathsRateDialogEndsTheApp() throws Exception {
        MainActivity main = startMain();
        // The neutral answer also ends the app but leaves the do-not-show flag off, unlike the
        // rate answer checked in SettingsTest.
        main.showRateDialog();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(SettingsHelper.getInstance().getDoNotShow());
    }
}
