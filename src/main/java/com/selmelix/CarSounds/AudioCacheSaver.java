package com.selmelix.CarSounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to FILENAME in app storage and reports SAVED or ERROR with FILENAME.
 * The file holds the entry count, then for each entry its uri, status name, downloaded flag, path
 * and progress (DataOutputStream encoding); AudioCacheLoader reads the same layout.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selmelix.CarSounds.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.selmelix.CarSounds.extra.AUDIO_CACHE");
        String result = "com.selmelix.CarSounds.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                synchronized (map.items) {
                    out.writeInt(map.items.size());
                    for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.status.name());
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.path);
                        out.writeInt(item.progress);
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "com.selmelix.CarSounds.AudioCacheSaver.broadcast.ERROR";
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selmelix.CarSounds.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
