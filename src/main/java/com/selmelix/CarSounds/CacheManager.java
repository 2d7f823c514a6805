package com.selmelix.CarSounds;

/**
 * Download cache keyed by the remote uri of each item. Setters create an unknown item; getters
 * return neutral values (false, "", NONE, an empty item) for one.
 */
public interface CacheManager {

    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    boolean isItemKnown(String fromUri);

    /** True when the item's download finished and was not deleted since. */
    boolean hasFile(String fromUri);

    CacheItem.CacheItemStatus getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    /** The path a download of fromUri is written to; the same uri always gives the same path. */
    String generateItemPath(String fromUri);

    void setItemProgress(String fromUri, int percentage);

    void setItemProgress(String fromUri, int percentage, CacheItem.CacheItemStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemPath(String fromUri, String toPath);

    void setItemDownloaded(String fromUri, boolean downloaded);

    CacheItem getCacheItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);
}
