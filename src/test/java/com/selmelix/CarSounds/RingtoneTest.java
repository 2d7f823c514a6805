/*
 * Tests setting a playlist row as ringtone, notification or alarm sound from its context menu. The
 * tests cover the dialog asking for permission to modify system settings, the storage permission
 * request and its rationale, and the toast for a live stream. After a successful set, the sound
 * helper reads the default sound's MediaStore row and checks its type flag. The shared helper
 * checks that the file in the public folder is a byte-for-byte copy of the bundled asset.
 */
package com.selmelix.CarSounds;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();

    /**
     * The menu title doubles as the assertion message, so a failed pick names the item.
     */
    private void choose(int row, String title) {
        assertTrue(title, host.chooseContext(row, title));
    }

    /** The file of the default sound of this type, checked to carry the flag in MediaStore; null without one. */
    private File sound(int type, String flag) {
        ContentValues row = host.defaultSound(type);
        if (row == null) {
            return null;
        }
        assertEquals(flag, 1, (int) row.getAsInteger(flag));
        return new File(row.getAsString(Media.DATA));
    }

    private static File shared(String folder, String sound) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), sound);
        // Matching bytes show that the public file is a copy of the asset in
        // src/main/assets/car_sounds.
        assertArrayEquals(sound, Files.readAllBytes(Paths.get("src/main/assets/car_sounds", sound)), Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void ringtoneAfterAllowingSettingsAndStorage() throws Exception {
        host.launch();
        // Row 1 of the default playlist is Horn. Accepting the dialog and then granting both
        // permissions must leave horn.ogg in Ringtones as the default ringtone.
        choose(1, "Set as ringtone");
        assertEquals("Permission to modify system settings is needed to set the sound. | Cancel | OK", host.dialogText());
        host.dialogButton(BUTTON_POSITIVE);
        host.answerWriteSettings(true);
        host.answerPermission(true);
        assertEquals(shared(Environment.DIRECTORY_RINGTONES, "horn.ogg"), sound(TYPE_RINGTONE, Media.IS_RINGTONE));
    }

    @Test
    public void notificationAndAlarmAtOnceWhenAllowed() throws Exception {
        // Serves the asset files over local HTTP, so the REMOTE row's URL resolves to
        // door_close.ogg.
        HttpServer server = TrackInfoTest.serve();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            host.savePlaylist("ASSET|turn_signal.ogg|Signal", "REMOTE|" + base + "door_close.ogg|Door", "LIVE_STREAM|" + base + "|Radio");
            // Both permissions are granted before launch, so no dialog or request comes between
            // the picks.
            host.writeSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            host.launch();
            choose(1, "Set as notification sound");
            // The same sound is set twice. The query below must still find a single MediaStore row
            // for the file.
            choose(1, "Set as notification sound");
            File notification = shared(Environment.DIRECTORY_NOTIFICATIONS, "door_close.ogg");
            assertEquals(notification, sound(TYPE_NOTIFICATION, Media.IS_NOTIFICATION));
            try (Cursor rows = host.app.getContentResolver().query(Media.getContentUriForPath(notification.getPath()), null,
                    Media.DATA + "=?", new String[]{notification.getPath()}, null)) {
                assertEquals("one entry a file", 1, rows.getCount());
            }
            choose(0, "Set as alarm sound");
            assertEquals(shared(Environment.DIRECTORY_ALARMS, "turn_signal.ogg"), sound(TYPE_ALARM, Media.IS_ALARM));
            // The live stream row is refused with a toast. No ringtone default is set, and no
            // activity is started for a result.
            choose(2, "Set as ringtone");
            assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
            assertNull(sound(TYPE_RINGTONE, Media.IS_RINGTONE));
            assertNull(shadowOf(host.activity()).getNextStartedActivityForResult());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedSettingsAsksNoFurther() {
        host.launch();
        choose(0, "Set as alarm sound");
        host.dialogButton(BUTTON_NEGATIVE);
        assertNull(shadowOf(host.activity()).getNextStartedActivityForResult());
        choose(0, "Set as alarm sound");
        host.dialogButton(BUTTON_POSITIVE);
        host.answerWriteSettings(false);
        assertNull(shadowOf(host.activity()).getLastRequestedPermission());
        assertNull(sound(TYPE_ALARM, Media.IS_ALARM));
    }

    @Test
    public void deniedStorageSetsNothingThenAsksWithReason() throws Exception {
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        host.launch();
        // Row 0 is Engine Start. With storage denied, no default is set and engine_start.ogg is
        // not copied.
        choose(0, "Set as ringtone");
        host.answerPermission(false);
        assertNull(sound(TYPE_RINGTONE, Media.IS_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "engine_start.ogg").exists());
        ShadowActivity.PermissionsRequest denied = shadowOf(host.activity()).getLastRequestedPermission();
        choose(0, "Set as ringtone");
        // The second attempt shows the storage rationale. Cancel leaves the earlier request object
        // as the last one, so nothing new was requested.
        assertEquals("Storage permission is needed to save the sound. | Cancel | OK", host.dialogText());
        host.dialogButton(BUTTON_NEGATIVE);
        assertSame(denied, shadowOf(host.activity()).getLastRequestedPermission());
        choose(0, "Set as ringtone");
        host.dialogButton(BUTTON_POSITIVE);
        host.answerPermission(true);
        assertEquals(shared(Environment.DIRECTORY_RINGTONES, "engine_start.ogg"), sound(TYPE_RINGTONE, Media.IS_RINGTONE));
    }
}
