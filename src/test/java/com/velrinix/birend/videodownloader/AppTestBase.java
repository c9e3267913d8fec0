/*
 * Shared setup and helpers for Robolectric tests of the app. Before each test a fresh
 * SettingsHelper is bound to the test application and a FakeFacebook is started. After each test
 * the Facebook token is cleared and the fake is stopped. Helpers log in by planting a token, start
 * MainActivity, tap main-menu items, find the shown fragment and its list, drive the main looper,
 * and collect visible texts for assertions.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.velrinix.birend.videodownloader.adapter.MainMenuAdapter;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric with FakeFacebook answering for Facebook's servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected FakeFacebook facebook;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SettingsHelper is one per JVM: each test gets one on its own application.
        Field instance = SettingsHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is private, so it is replaced by reflection; renaming it in SettingsHelper
        // breaks every test at setup.
        instance.set(null, new SettingsHelper(app));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        facebook = new FakeFacebook();
    }

    @After
    public void stopApp() {
        // The current token is process-wide, so without this a later test would start logged in
        // and LoginActivity would skip its screen.
        AccessToken.setCurrentAccessToken(null);
        facebook.stop();
    }

    /** Stands in for Facebook's answer to the login. */
    protected static void logIn() {
        // Uses the permission list that LoginActivity requests and the app id from resources; the
        // remaining token fields are left null.
        AccessToken.setCurrentAccessToken(new AccessToken("token", app().getString(R.string.facebook_app_id), "1",
                Arrays.asList(AppConstants.NEEDED_PERMISSIONS.split(",")), null, null, null, null, null));
    }

    /**
     * Static helpers such as logIn cannot read the instance field app, so they fetch the
     * application again.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the main menu's item with that title, as the user would. */
    protected static void tapMenu(MainActivity main, int title) {
        // Looked up under the container, so MainFragment must be the fragment shown when this is
        // called.
        GridView grid = (GridView) main.findViewById(R.id.container).findViewById(R.id.items);
        for (int i = 0; i < grid.getCount(); i++) {
            // Titles are compared as resource ids with ==, not as displayed text.
            if (((MainMenuAdapter.MenuItem) grid.getItemAtPosition(i)).getTitle() == title) {
                // The position is passed as the row id as well; performItemClick runs
                // MainFragment's click listener as a touch would.
                grid.performItemClick(grid.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("No menu item " + title);
    }

    /** True once the list shows exactly that many rows, all of them items (no pending row). */
    protected static boolean showsItems(ListView list, int items) {
        // getCount counts adapter entries and getChildCount the rows laid out; a null last entry
        // is the pending row this rejects, and with zero items only the counts are compared.
        return list.getCount() == items && list.getChildCount() == items
                && (items == 0 || list.getItemAtPosition(items - 1) != null);
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the screen shown. */
    protected static ListView list(MainActivity main) {
        return (ListView) shown(main).getView().findViewById(R.id.items);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Measured in wall time, since background requests run on real threads that do not follow
        // the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the looper clock 50 ms per turn so posted and delayed work, including
            // AsyncTask results, is delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            // A short real sleep gives worker threads time between looper turns.
            Thread.sleep(10);
        }
    }

    /** The texts of the shown text views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are skipped, so blank labels never appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
