package com.selmelix.CarSounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and no interstitial,
 * so the screen runs without ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the banner space empty. */
    public static void addBanner(Activity activity, LinearLayout layout) {
    }

    /** No interstitial to refresh. */
    public static void refreshInterstitial() {
    }
}
