/*
 * Hands a track's TrackInfo tags to whoever implements onTrackInfo.
 */
package com.selmelix.CarSounds;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
