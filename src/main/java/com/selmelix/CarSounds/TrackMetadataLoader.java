package com.selmelix.CarSounds;

/**
 * Holds the callback through which loaded stream metadata reaches the activity
 * (Audio96904_MetadataCallback).
 */
final class TrackMetadataLoader {

    interface MetadataCallback {
        void onError(String message, int messageCode);

        void onMetadataReady(ShoutcastInfo track);
    }
}
