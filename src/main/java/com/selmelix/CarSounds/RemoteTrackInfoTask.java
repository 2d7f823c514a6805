/*
 * Fetches the metadata tags of a remote sound in the background with MediaMetadataRetriever, then
 * hands the tag table, or a failure, to an AssetTrackInfoTask listener. It reuses that class's tag
 * reading and release helpers.
 */
package com.selmelix.CarSounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads the tags of a sound at a URI, as AssetTrackInfoTask does for an asset.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, Hashtable<String, String>> {

    private final AssetTrackInfoTask.AssetTrackInfoListener listener;

    RemoteTrackInfoTask(AssetTrackInfoTask.AssetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Hashtable<String, String> doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. A uri the retriever cannot open throws a
            // RuntimeException, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released in finally so the retriever is freed whether reading succeeded or not.
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    void completed(Hashtable<String, String> info) {
        listener.fetchCompleted(info);
    }

    @Override
    void failed() {
        listener.fetchFailed();
    }
}
