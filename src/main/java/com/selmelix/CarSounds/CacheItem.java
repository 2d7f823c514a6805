package com.selmelix.CarSounds;

/**
 * Cache state of one item: its download and playback status, whether its file is in place, where
 * that file is, and a progress percentage.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /** A new item with no status, no file and no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
