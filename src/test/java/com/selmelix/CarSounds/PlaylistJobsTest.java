/*
 * Tests how the playlist is built, saved, loaded and refreshed across app starts. Each test drives
 * the whole app through AppHost. It checks the visible rows against TITLES, the broadcasts from
 * the playlist manager, the stored manager status and the contents of the saved playlist file.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistJobsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    static final long DAY = 86400000L;
    /**
     * These are the track titles in the order the expanded default playlist must show them.
     */
    static final List<String> TITLES = Arrays.asList("Engine Start", "Horn", "Turn Signal", "Door Close", "Tire Screech");
    final AppHost host = new AppHost();

    /**
     * This reads the playlist file the app saves, not the one held in memory.
     */
    Playlist saved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "Audio96904_playlist.json");
        return file.playlist;
    }

    /**
     * The STATUS extra is taken from the last broadcast of the action. At least one such broadcast
     * must have been sent.
     */
    String status(String action) {
        List<android.content.Intent> sent = host.broadcasts(action);
        return sent.get(sent.size() - 1).getStringExtra("com.selmelix.CarSounds.PlaylistManager.extra.STATUS");
    }

    /**
     * Each row starts with the title followed by " | ", and the current row also carries a leading
     * "*". A current value of -1 therefore checks that no row is marked.
     */
    void assertRows(int current) {
        List<String> rows = host.rows();
        assertEquals(TITLES.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith((i == current ? "*" : "") + TITLES.get(i) + " | "));
        }
    }

    @Test
    public void firstStartExpandsShowsSavesAndPlaysEachSound() throws Exception {
        host.launch();
        // On a first start there is no file, so loading reports NOT_FOUND. The default playlist is
        // then expanded, saved and shown.
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio96904_PlaylistManager.getStatus(host.app));
        assertRows(-1);
        assertEquals(TITLES.size(), saved().getTrackCount());
        for (int i = 0; i < TITLES.size(); i++) {
            host.tap(i);
            assertEquals(TITLES.get(i), host.text("track_title"));
            assertTrue(host.service(AudioService.class).isPlaying());
            assertRows(i);
        }
    }

    @Test
    public void laterStartShowsFreshFileAndRebuildsStaleOne() throws Exception {
        host.savePlaylist("ASSET|horn.ogg|Saved Horn");
        // A file one minute short of a day old is shown as saved. One a minute past a day is
        // reported STALE and rebuilt into the full playlist.
        host.ageSavedPlaylist(DAY - 60000);
        host.launch();
        assertEquals(Arrays.asList("Saved Horn | Saved Horn"), host.rows());
        // The activity is fully destroyed, so the next launch starts from nothing.
        host.controller.pause().stop().destroy();
        host.settle();
        host.ageSavedPlaylist(DAY + 60000);
        host.launch();
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertRows(-1);
        assertEquals(TITLES.size(), saved().getTrackCount());
    }

    @Test
    public void refreshSpinsWhileExpandingAndKeepsTheCurrentTrack() throws Exception {
        host.launch();
        host.tap(2);
        // The options menu is rebuilt so that the refresh item exists. Its action view is expanded
        // while the job runs and collapsed once settle lets it finish.
        host.activity().invalidateOptionsMenu();
        host.settle();
        MenuItem refresh = shadowOf(host.activity()).getOptionsMenu().findItem(host.id("refresh"));
        shadowOf(host.activity()).clickMenuItem(host.id("refresh"));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Two expansions happen: one at launch and one from the refresh. Row 2 stays current, so
        // next plays Door Close.
        assertEquals(2, host.broadcasts("PLAYLIST_EXPANDED").size());
        assertRows(2);
        host.click("next");
        assertEquals("Door Close", host.text("track_title"));
    }

    @Test
    public void stopSavesAndRestartReloadsOrReexpands() throws Exception {
        host.launch();
        host.tap(1);
        host.controller.pause().stop();
        host.settle();
        assertEquals(PlaylistManagerStatus.SAVED, Audio96904_PlaylistManager.getStatus(host.app));
        // Stopping the activity saved the playlist with Horn, at index 1, as current.
        assertEquals(1, saved().getCurrentIndex());
        host.savePlaylist("ASSET|horn.ogg|Saved Horn");
        host.controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("Saved Horn | Saved Horn"), host.rows());
        host.controller.pause().stop();
        host.settle();
        // Forcing the stored status to EXPANDED makes the next start rebuild all five rows,
        // instead of loading the one-row file written above.
        host.app.getSharedPreferences("com.selmelix.CarSounds.Audio96904.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        host.controller.restart().resume();
        host.settle();
        assertEquals(TITLES.size(), host.rows().size());
    }
}
