/*
 * Shows and edits the user's download settings: save folder, notifications and HD saving, plus
 * entries for rating the app and logging out. The view setup reads current values from the
 * SettingsHelper singleton, and the toggles write each change straight back to it. Choosing a
 * folder starts an external directory picker, and its result returns through onActivityResult to
 * updatePath, which stores and displays the new path. Logging out does not act here; it only
 * finishes with a result flag for the launching screen.
 */
package com.velrinix.birend.videodownloader;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.devspark.robototextview.util.RobotoTextViewUtils;
import com.velrinix.birend.videodownloader.fragment.RateUsFragment;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.helper.Utils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the picker's reply.
     */
    private static final int DIR_SELECT = 0x02;
    private TextView mTextDestination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        updateToolbar();
        initViews();
    }

    /**
     * Both the action bar and the title view can be absent, so each is null-checked before use.
     */
    private void updateToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
        TextView abTitle = Utils.getActionBarTextView(toolbar);
        if (abTitle != null) {
            RobotoTextViewUtils.initTypeface(abTitle, this, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the caller.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initViews() {
        FrameLayout logoutLayout = (FrameLayout) findViewById(R.id.layout_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK with a "finish" extra set to true; the launching screen must
                // read it to carry out the logout.
                Intent data = new Intent();
                data.putExtra("finish", true);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        FrameLayout recommendLayout = (FrameLayout) findViewById(R.id.layout_recommend);
        recommendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateUsFragment dlg = new RateUsFragment();
                dlg.show(getSupportFragmentManager(), "rate");
            }
        });
        FrameLayout destinationLayout = (FrameLayout) findViewById(R.id.layout_destination);
        destinationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDestination();
            }
        });

        // The same singleton instance is captured by both toggle listeners, so every change is
        // saved as soon as it happens.
        final SettingsHelper helper = SettingsHelper.getInstance();

        mTextDestination = (TextView) findViewById(R.id.destination_i_s);
        mTextDestination.setText(helper.getSavePath());

        final ToggleButton btnNotif = (ToggleButton) findViewById(R.id.button_notification);
        // The stored state is set before the listener is attached, so the initial setChecked does
        // not trigger a write back.
        btnNotif.setChecked(helper.isNotificationsEnabled());
        btnNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                helper.enableNotifications(b);
            }
        });
        final ToggleButton btnHd = (ToggleButton) findViewById(R.id.button_hq_video);
        btnHd.setChecked(helper.isSaveInHd());
        btnHd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                helper.setSaveInHd(b);
            }
        });

    }

    /**
     * Opens the picker in directory mode with single selection and folder creation allowed,
     * starting from the current save path.
     */
    private void chooseDestination() {
        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, SettingsHelper.getInstance().getSavePath());

        startActivityForResult(i, DIR_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DIR_SELECT) {
            if (resultCode == RESULT_OK) {
                // Reads the flag from the returned Intent, defaulting to false, to decide whether
                // the result is a list or a single Uri.
                boolean multiple = data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                if (multiple) {
                    // ClipData on the Intent is only available from API 16.
                    if (Build.VERSION.SDK_INT >= 16) {
                        ClipData clip = data.getClipData();
                        if (clip != null) {
                            // Each Uri goes through updatePath in turn, so when several come back,
                            // the last one becomes the save path.
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                Uri uri = clip.getItemAt(i).getUri();
                                updatePath(uri);
                            }
                        }
                    } else {
                        // Before Android 4.1 the paths come as a string list extra
                        ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
                        if (paths != null) {
                            for (String path : paths) {
                                Uri uri = Uri.parse(path);
                                updatePath(uri);
                            }
                        }
                    }
                } else {
                    Uri uri = data.getData();
                    updatePath(uri);
                }
            }
        }
        // Called for every request code so other results still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePath(Uri uri) {
        String path = uri.getPath();
        // Ensures a trailing slash; for example "/sdcard/Movies" becomes "/sdcard/Movies/", while
        // "/sdcard/Movies/" stays unchanged.
        if (path.charAt(path.length() - 1) != '/') {
            path += '/';
        }
        // The path is persisted first and then shown, so the label matches what is stored.
        SettingsHelper.getInstance().setSavePath(path);
        mTextDestination.setText(path);
    }
}
