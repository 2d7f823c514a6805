package com.selmelix.CarSounds;

/**
 * The tags of a track shown in the track info dialog.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
