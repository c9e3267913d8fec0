/*
 * Hosts the app's single fragment container and switches it between screens for a Facebook
 * account's videos, pages, friends and downloads, and serves as the callback target those
 * fragments use to download, play and share videos. Every screen change goes through
 * switchFragment, which counts switches and may show an interstitial ad, and the back stack depth
 * decides whether the toolbar shows an up arrow. Downloads are queued with the system
 * DownloadManager and recorded through DBAdapter; those flagged for sharing wait in mForShare,
 * keyed by download id, until the completion broadcast offers an Instagram share. That broadcast
 * is received only between onResume and onPause. A back press goes first to registered listeners,
 * then pops the back stack, then leads to an exit ad, a plain exit or a rate dialog.
 */
package com.velrinix.birend.videodownloader;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.robototextview.util.RobotoTextViewUtils;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.velrinix.birend.videodownloader.db.DBAdapter;
import com.velrinix.birend.videodownloader.fragment.DownloadDialog;
import com.velrinix.birend.videodownloader.fragment.DownloadedVideosFragment;
import com.velrinix.birend.videodownloader.fragment.ExplorerModeFragment;
import com.velrinix.birend.videodownloader.fragment.FriendsFragment;
import com.velrinix.birend.videodownloader.fragment.MainFragment;
import com.velrinix.birend.videodownloader.fragment.PagesFragment;
import com.velrinix.birend.videodownloader.fragment.RateUsFragment;
import com.velrinix.birend.videodownloader.fragment.VideosFragment;
import com.velrinix.birend.videodownloader.helper.FbHelper;
import com.velrinix.birend.videodownloader.helper.OnBackPressedListener;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.velrinix.birend.videodownloader.helper.Utils;
import com.velrinix.birend.videodownloader.model.FbFriend;
import com.velrinix.birend.videodownloader.model.FbPage;
import com.velrinix.birend.videodownloader.model.FbVideo;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragments reach navigation, downloading, sharing and the shared FbHelper and DBAdapter through
 * the OnFragmentInteractionListener methods; the back stack listener keeps the toolbar's up arrow
 * in step.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {
    /**
     * Boolean extra read from the settings activity's result; when it is true, this activity logs
     * off.
     */
    public static final String ARG_LOGOUT = "finish";

    private static final String TAG = "MainActivity";
    /**
     * Request code for the settings activity, matched again in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 1;

    private FragmentManager mFm;
    private Toolbar mToolbar;

    /**
     * Listeners asked on a hardware back press before the default handling; a listener that throws
     * is dropped from this list.
     */
    private List<OnBackPressedListener> mBackListeners = new ArrayList<>();
    private FbHelper mFbHelper;
    private DBAdapter mDbAdapter;
    private DownloadManager mDm;
    /**
     * Maps DownloadManager ids to downloads whose successful completion should prompt an Instagram
     * share.
     */
    private Map<Long, DownloadItem> mForShare = new HashMap<>();
    private AdView mAdView;
    /**
     * Stays null unless createAdmobFullscreenAds runs, which onCreate does only when
     * AppConstants.isAdmobShow() is true.
     */
    private InterstitialAd mInterstitial = null;
    /**
     * Screen switches since the last between-screen ad was actually shown; it is reset only when
     * an ad is shown.
     */
    private int mFragmentsSwitched = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The adapter opened here stays open for the activity's lifetime and is closed in
        // onDestroy.
        mDbAdapter = new DBAdapter(this);
        mDbAdapter.open();

        mFbHelper = new FbHelper(getApplicationContext());
        mFm = getSupportFragmentManager();
        mFm.addOnBackStackChangedListener(this);
        mDm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment, and adding MainFragment again would replace it.
        if (savedInstanceState == null) {
            toMainFragment();
        }

        ////////////////////////
        // Show ads screen
        ///////////////////////
        if (AppConstants.isAdmobShow()) {
            // The interstitial must exist and start loading before showAdsOnStart or any later ad
            // call uses it.
            createAdmobFullscreenAds();
            loadAdmobFullscreenAds();
        }
        if (AppConstants.SHOW_ADS_START != AppConstants.AdsType.NONE) {
            showAdsOnStart();
        }

        ///////////////////////////
        // Show banners
        //////////////////////////
        mAdView = (AdView) findViewById(R.id.adView);
        // The bottom banner is requested on every creation, whatever the interstitial settings
        // are.
        createBottomBanner();
    }

    private void createBottomBanner() {
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The emulator and the one listed device id get test ads instead of live ones.
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        adRequestBuilder.addTestDevice("CEE4C68D3605E3C1A279307AEC4F3A95");
        mAdView.loadAd(adRequestBuilder.build());
    }

    @Override
    public void hideBottomBanner() {
        if(mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBottomBanner() {
        if(mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when an interstitial was shown now or, with showOnLoad, will be shown once
     * ready; returns false only when none is ready and showOnLoad is false. Callers reset the
     * switch counter on true.
     */
    private boolean showMobilecoreAds(boolean showOnLoad) {
        boolean result = true;
        if (MobileCore.isInterstitialReady()) {
            MobileCore.showInterstitial(this, null);
        } else if (showOnLoad) {
            MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
                @Override
                public void onAdUnitEvent(MobileCore.AD_UNITS ad_units, AdUnitEventListener.EVENT_TYPE event_type) {
                    if (ad_units == MobileCore.AD_UNITS.INTERSTITIAL && event_type == AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY) {
                        // The listener removes itself before showing, so later ready events do not
                        // show the ad again.
                        MobileCore.setAdUnitEventListener(null);
                        MobileCore.showInterstitial(MainActivity.this, null);
                    }
                }
            });
        } else {
            result = false;
        }
        return result;
    }

    private void showAdsOnStart() {
        if (AppConstants.SHOW_ADS_START == AppConstants.AdsType.MOBILECORE) {
            showMobilecoreAds(true);
        } else if (AppConstants.SHOW_ADS_START == AppConstants.AdsType.ADMOB) {
            showAdmobAds(true);
        }
    }

    /**
     * Same contract as showMobilecoreAds: true when shown now or deferred until loaded, false when
     * nothing is loaded and showOnLoad is false.
     */
    private boolean showAdmobAds(boolean showOnLoad) {
        boolean result = true;
        if (mInterstitial.isLoaded()) {
            mInterstitial.show();
        } else if (showOnLoad) {
            // This replaces the reload-on-close listener set by loadAdmobFullscreenAds; the
            // loadAdmobFullscreenAds call inside onAdLoaded puts that listener back.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mInterstitial.show();
                    // Prepare the next interstitial.
                    loadAdmobFullscreenAds();
                }
            });
        } else {
            result = false;
        }
        return result;
    }

    private void loadAdmobFullscreenAds() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("CEE4C68D3605E3C1A279307AEC4F3A95");
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        final AdRequest adRequest = builder.build();
        // An AdMob interstitial shows once per load, so the close listener below requests a fresh
        // ad each time one is dismissed, keeping one ready for the next show call.
        mInterstitial.loadAd(adRequest);

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdmobFullscreenAds();
            }
        });
    }

    private void createAdmobFullscreenAds() {
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId(getString(R.string.admob_interstitial_banner));
    }

    /**
     * Added without a back stack entry, so a back press on the main screen goes down the exit
     * path.
     */
    private void toMainFragment() {
        switchFragment(new MainFragment(), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();

        if (id == R.id.action_settings) {
            openSettings();
        } else if (id == android.R.id.home) {
            // Home passes true so that back listeners are skipped and the back stack is popped
            // directly.
            onBackPressedHandler(true);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause for Facebook app event tracking.
        AppEventsLogger.activateApp(this);
        if (mAdView != null) {
            mAdView.resume();
        }
        // Registered here and unregistered in onPause, so every registration has its matching
        // unregistration; completions that happen while paused are not seen by this receiver.
        registerDownloadReceiver();
    }

    /**
     * Holds what the share prompt needs once a flagged download completes; filename is an absolute
     * path.
     */
    private class DownloadItem {
        public String title;
        public String filename;
        public String url;

        public DownloadItem(String title, String url, String filename) {
            this.title = title;
            this.filename = filename;
            this.url = url;
        }
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ids this activity did not flag, including other apps' downloads, find no item and
            // are ignored.
            long reference = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadItem item = mForShare.get(reference);
            if (item != null) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(reference);
                // The completion broadcast is also sent for failed downloads, so the status is
                // read and only STATUS_SUCCESSFUL leads to the prompt.
                Cursor c = mDm.query(query);

                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();

                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                       askShareInstagram(item);
                    }
                }
                // The cursor is closed whether or not it had rows.
                if (c != null) {
                    c.close();
                }
            }
        }

    };

    private void askShareInstagram(final DownloadItem item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The completion message is formatted with the download's title.
        builder.setMessage(getString(R.string.download_completed, item.title));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.share_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareViaInstagram(item.filename, item.title, null);
            }
        });
        builder.show();
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);

        if (mAdView != null) {
            mAdView.pause();
        }
        unregisterDownloadReceiver();
    }

    private void unregisterDownloadReceiver() {
        unregisterReceiver(mDownloadReceiver);
    }

    @Override
    public void updateToolbar(int titleResId, int colorResId) {
        if (mToolbar != null) {
            // A title resource of 0 clears the title, since 0 is never a valid resource id.
            if (titleResId == 0) {
                mToolbar.setTitle("");
            } else {
                mToolbar.setTitle(titleResId);
            }
        }

        // The Roboto typeface is applied to the toolbar's title view on each update.
        final TextView textView = Utils.getActionBarTextView(mToolbar);
        if (textView != null) {
            RobotoTextViewUtils.initTypeface(textView, this, null);
        }
        mToolbar.setBackgroundColor(getResources().getColor(colorResId));
    }

    @Override
    public void logoff() {
        // Stored Facebook cookies, user id and friend list are cleared before the SDK logout;
        // toLoginActivity then finishes this activity so back does not return here.
        SettingsHelper.getInstance().setFbCookies(null);
        SettingsHelper.getInstance().setFbId(null);
        SettingsHelper.getInstance().saveFriends(null);
        LoginManager.getInstance().logOut();
        toLoginActivity();
    }

    @Override
    public void toUploadedVideos() {
        final Fragment fragment = VideosFragment.newInstanceSelf(R.string.title_uploaded);
        switchFragment(fragment, true);
    }

    @Override
    public FbHelper getFbHelper() {
        return mFbHelper;
    }

    @Override
    public void toTaggedVideos() {
        final Fragment fragment = VideosFragment.newInstanceTagged(R.string.title_tagged);
        switchFragment(fragment, true);
    }

    @Override
    public void toPageVideos(int resIdTitle, FbPage page) {
        final Fragment fragment = VideosFragment.newInstance(resIdTitle, page.id);
        switchFragment(fragment, true);
    }

    @Override
    public void toFriendVideos(FbFriend friend) {
        final Fragment fragment = VideosFragment.newInstanceFriends(R.string.friends_video, friend.id);
        switchFragment(fragment, true);
    }

    @Override
    public void toPages() {
        final Fragment fragment = PagesFragment.newInstanceLiked(R.string.liked_pages);
        switchFragment(fragment, true);
    }

    @Override
    public void toFunnyPages() {
        final Fragment fragment = PagesFragment.newInstanceFunny(R.string.funny_pages);
        switchFragment(fragment, true);
    }

    private void toLoginActivity() {
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the task, so back from the login screen does not
        // reopen it.
        finish();
    }

    /**
     * The counter grows before the check; with ADS_SCREENS_COUNT at 3, the third switch tries an
     * ad, and if none is ready the counter keeps growing and every later switch tries again. Only
     * screens added to the back stack can be popped with back.
     */
    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        mFragmentsSwitched++;
        if (mFragmentsSwitched >= AppConstants.ADS_SCREENS_COUNT) {
            showFragmentSwitchedAds();
        }
        final FragmentTransaction ft = mFm.beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Ads here are never deferred (showOnLoad is false), and the counter resets only when an ad
     * was really shown.
     */
    private void showFragmentSwitchedAds() {
        if (AppConstants.SHOW_ADS_BETWEEN_SCREEN == AppConstants.AdsType.MOBILECORE) {
            if (showMobilecoreAds(false)) {
                mFragmentsSwitched = 0;
            }
        } else if (AppConstants.SHOW_ADS_BETWEEN_SCREEN == AppConstants.AdsType.ADMOB) {
            if (showAdmobAds(false)) {
                mFragmentsSwitched = 0;
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Any back stack entry means the up arrow is shown, and pressing it pops the stack
            // through onOptionsItemSelected.
            if (mFm.getBackStackEntryCount() >= 1) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
            } else {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setDisplayShowHomeEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a settings result that is OK, carries data and has the logout extra set triggers
        // logoff.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null) {
            boolean logout = data.getBooleanExtra(ARG_LOGOUT, false);
            if (logout) {
                logoff();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void downloadVideo(FbVideo video, String source, File file, boolean isShareAfter) {
        // The file is written straight to the given destination, and the media scanner is allowed
        // to index it once it is done.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(source));
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.fromFile(file));
        try {
            // enqueue throws SecurityException when DownloadManager may not write to the chosen
            // path; the catch offers a retry in the default folder.
            long id = mDm.enqueue(request);
            String title;
            // Title fallback: the video name, then its description, then the undefined string.
            if (video.name != null) {
                title = video.name;
            } else if (video.description != null) {
                title = video.description;
            } else {
                title = getString(R.string.undefined);
            }
            // The stored SD source is video.source when neither sourceSd nor sourceHd is set, and
            // sourceSd otherwise; for example, a video with only sourceHd set stores a null SD
            // source.
            mDbAdapter.addNewLink(new DBAdapter.VideoLink(title, video.id, file.getAbsolutePath(),
                    video.sourceSd == null && video.sourceHd == null ? video.source : video.sourceSd,
                    video.sourceHd));
            if (isShareAfter) {
                // Keyed by the download id so that mDownloadReceiver can match the completion
                // broadcast.
                mForShare.put(id, new DownloadItem(title, source, file.getAbsolutePath()));
            }
            // The download ad does not use or reset the screen switch counter.
            if (AppConstants.SHOW_ADS_DOWNLOAD_START != AppConstants.AdsType.NONE) {
                showDownloadAds();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            askDefaultFolder(video, source, isShareAfter);
        }
    }

    private void showDownloadAds() {
        if (AppConstants.SHOW_ADS_DOWNLOAD_START == AppConstants.AdsType.MOBILECORE) {
            showMobilecoreAds(false);
        } else if (AppConstants.SHOW_ADS_DOWNLOAD_START == AppConstants.AdsType.ADMOB) {
            showAdmobAds(false);
        }
    }

    @Override
    public void showDownloadDialog(FbVideo video) {
        final DownloadDialog dlg = DownloadDialog.newInstance(video);
        dlg.show(getSupportFragmentManager(), "save");
    }

    @Override
    public DBAdapter getDbAdapter() {
        return mDbAdapter;
    }

    @Override
    public void toDownloaded() {
        final Fragment fragment = new DownloadedVideosFragment();
        switchFragment(fragment, true);
    }

    @Override
    public void toExplorer() {
        final Fragment fragment = new ExplorerModeFragment();
        switchFragment(fragment, true);
    }

    /**
     * On yes, the save path is reset, a fresh file name is picked, and downloadVideo runs again,
     * which asks again if the new path fails too.
     */
    private void askDefaultFolder(final FbVideo video, final String source, final boolean isShareAfter) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.can_not_save_file_title);
        builder.setMessage(R.string.can_not_save_file_msg);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDownloadFolder();
                File file = getFile(video.id);
                downloadVideo(video, source, file, isShareAfter);
            }
        });
        builder.show();
    }

    /**
     * Returns the first free name in the save folder: id.mp4, then id-1.mp4, id-2.mp4 and so on;
     * if 55.mp4 and 55-1.mp4 exist it returns 55-2.mp4. The path is joined without a separator, so
     * it must end with one.
     */
    private File getFile(String id) {
        final String path = SettingsHelper.getInstance().getSavePath();
        int counter = 0;
        String tmpIdString = id;
        File file = new File(path);
        try {
            file.mkdirs();
            while (true) {
                final String tmp = path + tmpIdString + ".mp4";
                file = new File(tmp);
                if (!file.exists()) {
                    return file;
                }
                counter++;
                tmpIdString = id + "-" + counter;
            }
        } catch (Exception e) {
            // On any exception the last File built is returned, which may be the folder itself
            // rather than a free name.
            e.printStackTrace();
        }
        return file;
    }

    private void resetDownloadFolder() {
        SettingsHelper.getInstance().resetSavePath();
    }

    @Override
    public void playVideo(String source) {
        final Uri videoUri = Uri.parse(source);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        // A chooser lets the user pick a player; when the start fails, the user gets a toast
        // instead of a crash.
        final Intent chooser = Intent.createChooser(intent, getString(R.string.play_using));
        try {
            startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed_play_video, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is closed last, after every fragment has had its own onDestroy.
        mDbAdapter.close();
    }

    @Override
    public void addOnBackListener(OnBackPressedListener listener) {
        mBackListeners.add(listener);
    }

    @Override
    public void removeOnBackListener(OnBackPressedListener listener) {
        mBackListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        onBackPressedHandler(false);
    }

    private void onBackPressedHandler(boolean isHome) {
        // Every listener is called even after one reports the press as handled; results are OR-ed
        // together, and any listener returning true stops the default handling.
        if (!isHome && mBackListeners.size() > 0) {
            boolean isBackHandled = false;
            List<OnBackPressedListener> toRemove = new ArrayList<>();
            for (OnBackPressedListener listener : mBackListeners) {
                try {
                    isBackHandled |= listener.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    toRemove.add(listener);
                }
            }
            // Throwing listeners are removed after the loop, because removing from an ArrayList
            // during a for-each loop throws ConcurrentModificationException.
            for (OnBackPressedListener listener : toRemove) {
                mBackListeners.remove(listener);
            }
            toRemove.clear();
            if (isBackHandled) {
                return;
            }
        }
        // Order: pop a screen if any; otherwise show an exit ad when one is configured; otherwise
        // finish if the user chose not to see the rate dialog, else show it.
        if (mFm.getBackStackEntryCount() > 0) {
            mFm.popBackStack();
        } else if (AppConstants.SHOW_ADS_EXIT != AppConstants.AdsType.NONE){
            showAdsOnExit();
        } else if (SettingsHelper.getInstance().getDoNotShow()) {
            super.onBackPressed();
        } else {
            showRateDialog();
        }
    }

    private void showAdsOnExit() {
        if (AppConstants.SHOW_ADS_EXIT == AppConstants.AdsType.MOBILECORE) {
            // The activity finishes once MobileCore confirms the interstitial is done.
            final CallbackResponse callback = new CallbackResponse() {
                @Override
                public void onConfirmation(TYPE callbackType) {
                    finish();
                }
            };

            MobileCore.showInterstitial(this, callback);
        } else if (AppConstants.SHOW_ADS_EXIT == AppConstants.AdsType.ADMOB) {
            // An interstitial that has not loaded shows nothing and never closes, so the activity
            // finishes at once.
            if (!mInterstitial.isLoaded()) {
                finish();
                return;
            }
            // This replaces the reload-on-close listener, so closing the exit ad finishes the
            // activity instead of loading another.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
            mInterstitial.show();
        }
    }

    @Override
    public void showRateDialog() {
        final RateUsFragment dlg = new RateUsFragment();
        dlg.show(getSupportFragmentManager(), "rate");
    }

    @Override
    public void toFriends() {
        final Fragment fragment = new FriendsFragment();
        switchFragment(fragment, true);
    }

    /**
     * Reflection finds PopupMenu's private mPopup helper and calls its setForceShowIcon(true); if
     * any step fails, the exception is logged and the menu is still returned, without icons.
     */
    @Override
    public PopupMenu getShareMenu(View view) {
        final PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_share);

        // Force the popup to show item icons through its internal helper.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return popup;
    }

    @Override
    public void shareViaFacebook(Uri video, String title, String description) {
        // Shares a local video file through the Facebook share dialog; title and description are
        // set only when not null.
        final ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(video)
                .build();
        final ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
        builder.setVideo(shareVideo);
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (description != null) {
            builder.setContentDescription(description);
        }
        final ShareVideoContent content = builder.build();
        ShareDialog.show(this, content);
    }

    @Override
    public void shareViaFacebook(String elementId, String title, String description) {
        final ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        // The shared link is FB_EMBED_VIDEO_LINK with the element id appended.
        builder.setContentUrl(Uri.parse(AppConstants.FB_EMBED_VIDEO_LINK + elementId));
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (description != null) {
            builder.setContentDescription(description);
        }
        ShareDialog.show(this, builder.build());
    }

    @Override
    public void shareViaTwitter(String elementId, String title, String description) {
        final TweetComposer.Builder builder = new TweetComposer.Builder(this);
        // If the joined link is not a valid URL, the method returns without opening the composer.
        try {
            builder.url(new URL(AppConstants.FB_EMBED_VIDEO_LINK + elementId));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        // Title and description are joined with no separator, so "Cat" and "Jumps" become
        // "CatJumps"; the text is set only when the result is not empty.
        String text = "";
        if (title != null) {
            text += title;
        }
        if (description != null) {
            text += description;
        }
        if (text.length() > 0) {
            builder.text(text);
        }
        builder.show();

    }

    @Override
    public void shareViaInstagram(String filename, String title, String description) {
        final String packageName = "com.instagram.android";
        if (filename.startsWith("file://")) {
            filename = filename.substring(7);
        }
        final Intent share = getShareIntent(filename);
        // Pins the intent to one app and starts it directly, since a chooser starts even when no
        // app can take it. If that app is not installed, startActivity throws
        // ActivityNotFoundException and the "not found" toast is shown.
        share.setPackage(packageName);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_instagram_not_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_failed_share, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void shareViaWhatsapp(String filename, String title, String description) {
        final String packageName = "com.whatsapp";
        if (filename.startsWith("file://")) {
            filename = filename.substring(7);
        }
        final Intent share = getShareIntent(filename);
        // Pinned to WhatsApp the same way as the Instagram share; an ActivityNotFoundException
        // means WhatsApp is not installed.
        share.setPackage(packageName);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_whatsapp_not_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_failed_share, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private Intent getShareIntent(String filename) {
        final String type = "video/*";
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);

        final File media = new File(filename);
        final Uri uri = Uri.fromFile(media);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        return share;
    }

    @Override
    public void shareLinkViaWhatsapp(String elementId, String title, String description) {
        final String packageName = "com.whatsapp";
        final Intent share = getShareLinkIntent(elementId, title, description);
        // Pinned to WhatsApp, so the text goes there directly without a chooser.
        share.setPackage(packageName);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_whatsapp_not_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_failed_share, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Text lines are title, description and link, each present one ending with a newline; for
     * title "Cat" and no description the text is "Cat\n" followed by the link.
     */
    private Intent getShareLinkIntent(String elementId, String title, String description) {
        final String type = "text/plain";
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);

        String text = "";
        if (title != null) {
            text += title + "\n";
        }
        if (description != null) {
            text += description + "\n";
        }
        text += AppConstants.FB_EMBED_VIDEO_LINK + elementId;
        share.putExtra(Intent.EXTRA_TEXT, text);
        return share;
    }

}
