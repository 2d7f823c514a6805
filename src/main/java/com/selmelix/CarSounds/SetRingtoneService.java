/*
 * Handles each request on the IntentService worker thread, one at a time. The type extra picks
 * both the shared folder and the MediaStore flag, the sound's bytes are streamed into that folder,
 * and the default is set only after the MediaStore insert succeeds. The result action starts as
 * ERROR and changes only after insert returns a row, so any caught exception or a null insert
 * still ends in an ERROR broadcast, which is sent on every path.
 */
package com.selmelix.CarSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a sound to the shared Ringtones, Notifications or Alarms folder, enters it in the
 * MediaStore and makes it the default sound of that type. The outcome is broadcast as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.selmelix.CarSounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.selmelix.CarSounds.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, and any type other than notification
        // or alarm takes the ringtone branch.
        int type = intent.getIntExtra("com.selmelix.CarSounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.selmelix.CarSounds.SetRingtoneService.ERROR";
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored because it is also false when the folder already
            // exists; a folder that cannot be made shows up as an IOException when the file is
            // opened.
            dir.mkdirs();
            // The file is named after the URI's last path segment, e.g. "sounds/horn.mp3" gives
            // horn.mp3; a null item or a URI with no path segment throws, and the catch turns that
            // into ERROR.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset paths follow the activity: folder/uri, or the bare uri without a folder.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // Assets open from the APK and other items are fetched as URLs; both streams close
            // before the MediaStore is touched, so the row describes a complete file.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An entry left by an earlier copy to the same file is replaced.
            getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.TITLE, item.title);
            values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(flag, true);
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                // Without permission to write system settings this throws a SecurityException,
                // which the catch turns into ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.selmelix.CarSounds.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Every category on a broadcast intent must appear in a receiver's filter, so receivers
        // must declare CATEGORY_DEFAULT to get the result.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
