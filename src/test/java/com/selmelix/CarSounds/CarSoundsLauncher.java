package com.selmelix.CarSounds;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app on the host and prints what the screen shows, after the start and after each of
 * the actions given in -Dactions (separated by ';'): tap N, long N (lists the context menu),
 * context N TITLE, click VIEW_ID, menu ITEM_ID, ok, cancel, settings yes|no, permission yes|no,
 * wait MILLIS, offline, online, restart, sounds (the phone's default ringtone, notification and
 * alarm sounds). The last screen is saved as target/screen.png. With -Dtracks="TYPE|URI|TITLE,..."
 * the app starts on a saved playlist of those tracks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarSoundsLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String tracks = System.getProperty("tracks", "");
        if (tracks.length() > 0) {
            host.savePlaylist(tracks.split(","));
        }
        host.launch();
        System.out.println("== started\n" + host.describe());
        for (String action : System.getProperty("actions", "").split(";")) {
            String[] words = action.trim().split(" ", 3);
            switch (words[0]) {
                case "tap": host.tap(Integer.parseInt(words[1])); break;
                case "long":
                    android.view.Menu menu = host.contextMenu(Integer.parseInt(words[1]));
                    for (int i = 0; i < menu.size(); i++) {
                        System.out.println("  menu: " + menu.getItem(i).getTitle());
                    }
                    break;
                case "context": host.chooseContext(Integer.parseInt(words[1]), words[2]); break;
                case "click": host.click(words[1]); break;
                case "menu": host.menu(words[1]); break;
                case "ok": host.dialogButton(DialogInterface.BUTTON_POSITIVE); break;
                case "cancel": host.dialogButton(DialogInterface.BUTTON_NEGATIVE); break;
                case "settings": host.answerWriteSettings("yes".equals(words[1])); break;
                case "permission": host.answerPermission("yes".equals(words[1])); break;
                case "wait": host.advance(Long.parseLong(words[1])); break;
                case "offline": host.setOnline(false); break;
                case "online": host.setOnline(true); break;
                case "restart": host.restart(); break;
                case "sounds":
                    System.out.println("  ringtone: " + host.defaultSound(1) + "\n  notification: " + host.defaultSound(2) + "\n  alarm: " + host.defaultSound(4));
                    break;
                default: continue;
            }
            System.out.println("== " + action.trim() + "\n" + host.describe());
        }
        host.savePicture(new File("target/screen.png"));
    }
}
