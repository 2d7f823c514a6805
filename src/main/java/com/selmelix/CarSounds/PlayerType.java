package com.selmelix.CarSounds;

/**
 * How the audio screen plays its tracks; stored by name in the preferences read by
 * PodcastPreferences.getPlayerType.
 */
public enum PlayerType {
    STREAM
}
