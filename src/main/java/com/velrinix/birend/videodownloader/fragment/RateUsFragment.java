/*
 * Shows a three-button rating prompt built with AlertDialog. Rate opens the app's store listing
 * and then sets the do-not-show flag in SettingsHelper, as No thanks does. Later leaves that flag
 * untouched. Every button ends in finishExit, which finishes the host only when it is
 * MainActivity.
 */
package com.velrinix.birend.videodownloader.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velrinix.birend.videodownloader.MainActivity;
import com.velrinix.birend.videodownloader.R;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;

/**
 * Asks the user to rate the app. Rate and "No, thanks" stop the exit path from asking again. On
 * the exit path (hosted by MainActivity) every answer also ends the activity.
 */
public class RateUsFragment extends DialogFragment {

    /**
     * Both prefixes take the package name appended; the market form is tried first, and the https
     * form is the fallback.
     */
    private static final String MARKET_URL = "market://details?id=";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    public RateUsFragment() {
        // Required empty public constructor
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStorePage();
                SettingsHelper.getInstance().setDoNotShow(true);
                finishExit();
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsHelper.getInstance().setDoNotShow(true);
                finishExit();
            }
        });
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Later does not set the flag, so the prompt can be shown again.
                finishExit();
            }
        });
        return builder.create();
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            // ActivityNotFoundException means nothing installed handles market: links; the same
            // listing is then opened through the https address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
        }
    }

    private void finishExit() {
        // Under any other host the dialog just closes and the activity stays.
        if (getActivity() instanceof MainActivity) {
            getActivity().finish();
        }
    }
}
