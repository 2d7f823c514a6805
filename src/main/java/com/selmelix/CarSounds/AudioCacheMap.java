package com.selmelix.CarSounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by uri. The map is synchronized because PlaylistSyncTask reads and changes it
 * off the main thread. The listener is not parcelled: a copy starts without one.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem getOrCreate(String fromUri) {
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }

    @Override
    public boolean isItemKnown(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean hasFile(String fromUri) {
        return getCacheItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheItemStatus getItemStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    @Override
    public String getItemFileName(String fromUri) {
        return new File(getItemPath(fromUri)).getName();
    }

    /**
     * A name-based UUID of the uri, plus the extension of its last path segment so the player can
     * tell the format. It depends on the uri alone, so AudioService finds the file with a new map.
     */
    @Override
    public String generateItemPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return getCachePath() + File.separator + UUID.nameUUIDFromBytes(fromUri.getBytes())
                + (dot >= 0 ? name.substring(dot) : "");
    }

    @Override
    public void setItemProgress(String fromUri, int percentage) {
        getOrCreate(fromUri).progress = percentage;
    }

    @Override
    public void setItemProgress(String fromUri, int percentage, CacheItem.CacheItemStatus status) {
        setItemProgress(fromUri, percentage);
        setItemStatus(fromUri, status);
    }

    /**
     * The listener hears only real changes, so repeating the current status sends nothing.
     */
    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        CacheItem item = getOrCreate(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        getOrCreate(fromUri).path = toPath;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        getOrCreate(fromUri).downloaded = downloaded;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on the primary external storage, the one getExternalCacheDir names, built
     * without a Context so every map agrees on it.
     */
    @Override
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.selmelix.CarSounds/cache/audio";
    }

    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        synchronized (items) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeString(entry.getKey());
                out.writeString(item.status.name());
                out.writeInt(item.downloaded ? 1 : 0);
                out.writeString(item.path);
                out.writeInt(item.progress);
            }
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
