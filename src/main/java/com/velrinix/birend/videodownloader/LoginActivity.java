/*
 * Routes app start through Facebook login. onCreate forwards straight to MainActivity when an
 * access token already exists and shows no layout. Otherwise it shows the login button with the
 * permissions from AppConstants.NEEDED_PERMISSIONS. On success it forwards to MainActivity, and on
 * cancel or error it shows a toast. The login result reaches the callback manager created in
 * onCreate only through onActivityResult, so that override has to stay.
 */
package com.velrinix.birend.videodownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

/**
 * The launcher: Facebook login with the read permissions the app needs. A user who is already
 * logged in goes straight on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-in user never sees the login layout.
        if (AccessToken.getCurrentAccessToken() != null) {
            toMainActivity();
            return;
        }
        setContentView(R.layout.activity_login);

        mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // The constant is one comma-separated string, e.g. "a,b" becomes [a, b]; parts are not
        // trimmed, so a space after a comma stays in the permission name.
        loginButton.setReadPermissions(Arrays.asList(AppConstants.NEEDED_PERMISSIONS.split(",")));
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                toMainActivity();
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, R.string.login_cancelled, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login screen's result to the callback manager; without this none of the
        // three callbacks registered above would run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void toMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }
}
