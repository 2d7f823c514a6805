/*
 * Reads the tags of an asset sound off the calling thread and hands them to a listener.
 * doInBackground points a MediaMetadataRetriever at the descriptor's region, collects the tags
 * through readTags, and in its finally block releases the retriever and closes the descriptor on
 * both the success and the failure path. completed and failed only forward to the listener.
 */
package com.selmelix.CarSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads the tags of an asset sound through MediaMetadataRetriever. The info holds "title",
 * "artist", "album" and "year", each only when the sound has it.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Hashtable<String, String>> {

    interface AssetTrackInfoListener {
        void fetchCompleted(Hashtable<String, String> info);

        void fetchFailed();
    }

    /**
     * NAMES and KEYS are parallel: the tag read with KEYS[i] is stored under NAMES[i], so both
     * must keep the same order and length, since readTags indexes NAMES by KEYS.length.
     */
    private static final String[] NAMES = {"title", "artist", "album", "year"};
    private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};

    private final AssetTrackInfoListener listener;

    AssetTrackInfoTask(AssetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Hashtable<String, String> doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover just a region of a larger file, so the start offset
            // and length are passed along with the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException while setting the source or reading tags becomes a null result
            // instead of escaping.
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads the tags of the source set on retriever. */
    static Hashtable<String, String> readTags(MediaMetadataRetriever retriever) {
        Hashtable<String, String> info = new Hashtable<>();
        for (int i = 0; i < KEYS.length; i++) {
            String value = retriever.extractMetadata(KEYS[i]);
            // Missing tags come back null and are skipped, so a sound tagged only with a title
            // gives a one-entry table.
            if (value != null) {
                info.put(NAMES[i], value);
            }
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException here is printed and swallowed, so the descriptor is still closed
            // afterwards.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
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
