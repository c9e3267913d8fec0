/*
 * Tests of Facebook login and log off. The first test runs LoginActivity, clicks its login button
 * and inspects the intent it starts toward the SDK's activity, reading the requested permissions
 * by reflection. A cancelled result must leave the login screen open with a toast. The second test
 * saves friends, cookies and an id, logs off from the main menu, and checks that all of them and
 * the access token are gone and that the login screen starts while the main screen finishes.
 */
package com.velrinix.birend.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.model.FbFriend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Facebook login on the launcher, and log off from the main menu.
 */
public class LoginTest extends AppTestBase {

    @Test
    public void theLoginButtonAsksFacebookForTheNeededPermissions() throws Exception {
        // setup runs the activity's create, start and resume, so the button is ready to click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Intent facebookLogin = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebookLogin.getComponent().getClassName());
        Bundle extras = facebookLogin.getBundleExtra("com.facebook.LoginFragment:Request");
        Object request = extras.get("request");
        // The request's getPermissions is not public, so it is called by reflection.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        // Compared as sets built from the comma-separated constant, so order and duplicates in the
        // list do not matter.
        assertEquals(new HashSet<>(Arrays.asList(AppConstants.NEEDED_PERMISSIONS.split(","))), permissions.invoke(request));

        // A cancelled login stays on the login screen.
        shadowOf(login).receiveResult(facebookLogin, Activity.RESULT_CANCELED, null);
        // A cancelled result shows the login_cancelled toast and does not finish the activity.
        assertEquals(login.getString(R.string.login_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOffClearsTheSessionAndReturnsToTheLoginScreen() throws Exception {
        // Friends, cookies and an id are seeded so the log off has saved state to clear.
        FbFriend friend = new FbFriend();
        friend.id = "201";
        SettingsHelper.getInstance().saveFriends(Collections.singletonList(friend));
        SettingsHelper.getInstance().setFbCookies("c_user=1");
        SettingsHelper.getInstance().setFbId("1");
        MainActivity main = startMain();
        tapMenu(main, R.string.action_logoff);
        assertNull(SettingsHelper.getInstance().getFbCookies());
        assertNull(SettingsHelper.getInstance().getFbId());
        assertNull(SettingsHelper.getInstance().loadFriends());
        assertNull(AccessToken.getCurrentAccessToken());
        // The next activity started is LoginActivity, and the main activity finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
