package com.selmelix.CarSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback settings from the default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The PlayerType named by the "player_type" preference, STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
