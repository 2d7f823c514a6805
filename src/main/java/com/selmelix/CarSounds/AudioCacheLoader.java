package com.selmelix.CarSounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME (the layout AudioCacheSaver writes) into a new map and reports LOADED with the
 * map as AUDIO_CACHE, or ERROR for an unreadable file. A file not written yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        Intent done = new Intent("com.selmelix.CarSounds.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                for (int i = in.readInt(); i > 0; i--) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.path = in.readUTF();
                    item.progress = in.readInt();
                    map.items.put(uri, item);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache starts empty.
        } catch (IOException | IllegalArgumentException e) {
            done.setAction("com.selmelix.CarSounds.AudioCacheLoader.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
        done.putExtra("com.selmelix.CarSounds.extra.AUDIO_CACHE", map);
        sendBroadcast(done);
    }
}
