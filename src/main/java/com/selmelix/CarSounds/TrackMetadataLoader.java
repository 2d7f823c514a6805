package com.selmelix.CarSounds;

/**
 * Holds the callback through which loaded stream metadata reaches the activity (Audio96904$16).
 */
final class TrackMetadataLoader {

    interface PlaylistCallback {
        void onError(String message, int doThis);

        void onMetadataReady(ShoutcastInfo track);
    }
}
