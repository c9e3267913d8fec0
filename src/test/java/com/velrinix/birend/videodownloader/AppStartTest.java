/*
 * Boots the app through its launcher intent in Robolectric and checks the login flow from start to
 * menu. The first launch must show LoginActivity with a visible login button. After logIn, a
 * second launch must finish at once and ask for MainActivity. The test then builds MainActivity
 * from that intent and compares its menu texts in order.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Starts the app as Android would, from the manifest's launcher activity, and prints what each
 * screen shows: the README's start command runs this test.
 */
public class AppStartTest extends AppTestBase {

    private Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that matches MAIN and LAUNCHER in this package is used, so the test
        // follows whatever the manifest marks as launcher.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        // setup drives create, start and resume; idle then runs posted work before the screen is
        // inspected.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        idle();
        return activity;
    }

    @Test
    public void launcherLogsInThenShowsTheMainMenu() throws Exception {
        Activity login = launch();
        System.out.println("Login screen: " + texts(login));
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.login_button).isShown());

        logIn();
        Activity relaunched = launch();
        // With a token present LoginActivity finishes in onCreate and only records the
        // MainActivity intent, so the test has to build MainActivity from that intent itself.
        assertTrue(relaunched.isFinishing());
        Intent next = shadowOf(relaunched).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        System.out.println("Main menu: " + texts(main.findViewById(R.id.container)));
        // Order matters here because texts walks the visible views in layout order.
        assertEquals(Arrays.asList("Uploaded", "Tagged", "Liked pages", "Friends", "Explorer", "Funny",
                "Downloaded", "Log off"), texts(main.findViewById(R.id.container)));
    }
}
