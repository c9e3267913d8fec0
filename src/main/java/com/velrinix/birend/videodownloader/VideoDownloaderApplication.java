package com.velrinix.birend.videodownloader;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.velrinix.birend.videodownloader.helper.SettingsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the settings, the image loader and the Facebook SDK before any screen uses them.
 */
public class VideoDownloaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsHelper.createInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
