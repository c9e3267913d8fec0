package com.velrinix.birend.videodownloader.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugDetect {
	private static boolean mIsDebug = false;
	private static boolean mIsChecked = false;

	/**
	 * Returns true if the application is debuggable. The result is cached
	 * after the first successful check.
	 */
	public static boolean isDebug(Context context) {
		if (mIsChecked) {
			return mIsDebug;
		}

		// A null context leaves the cache unset, so a later call that passes a context still runs
		// the check.
		if (context == null) {
			return mIsDebug;
		}

		ApplicationInfo appInfo = context.getApplicationInfo();
		if (appInfo != null) {
			mIsChecked = true;
			if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				mIsDebug = true;
			} else {
				mIsDebug = false;
			}
		}

		return mIsDebug;
	}

}
