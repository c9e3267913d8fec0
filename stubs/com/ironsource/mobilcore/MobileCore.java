/*
 * Stand-in for the MobileCore ad SDK, which no package registry serves: a plain ad stand-in. No
 * interstitial is ever ready, showInterstitial answers its callback at once, and the ad unit
 * listener is kept but never fired.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
    public enum AD_UNITS {
        INTERSTITIAL
    }

    private static AdUnitEventListener sAdUnitEventListener;

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        if (callback != null) {
            callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
        }
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
        sAdUnitEventListener = listener;
    }
}
