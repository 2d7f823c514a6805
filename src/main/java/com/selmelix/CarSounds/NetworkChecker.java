package com.selmelix.CarSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device whether a network connection is up. The app's first component that needs it
 * (AudioCacheService) hands over its Context in onCreate; only the application context is kept.
 */
public final class NetworkChecker {

    private static Context context;

    static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
