/*
 * Tests Audio96904_PlaylistManager directly. It checks cancelling a running job, the freshness
 * rule for saved files and the error status of each failed job. A subclass holds its worker thread
 * at a chosen point, so a CANCEL can be delivered on the main thread while the job is in progress.
 * Each job's outcome is read from the stored status, the current playlist and the broadcasts.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This prefix is shared by every extra name the manager reads or sends.
     */
    static final String X = "com.selmelix.CarSounds.PlaylistManager.extra.";
    final AppHost host = new AppHost();

    /** Stops its worker thread at blockAt until the test lets it go on. */
    static class Manager extends Audio96904_PlaylistManager {
        /**
         * The worker counts down reached when it first hits blockAt, and then waits until the test
         * counts down go.
         */
        final CountDownLatch reached = new CountDownLatch(1), go = new CountDownLatch(1);
        /**
         * With the empty default no point matches, so pass never blocks.
         */
        String blockAt = "";
        Thread worker;

        /**
         * Blocking happens only on the worker thread, and only once, while reached is still at 1.
         * Calls from the main thread and later passes go straight through. An interrupt is turned
         * into an IllegalStateException.
         */
        void pass(String point) {
            if (point.equals(blockAt) && Thread.currentThread() == worker && reached.getCount() > 0) {
                reached.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            pass("status");
            return super.getSharedPreferences(name, mode);
        }

        @Override
        public Resources getResources() {
            pass("resources");
            return super.getResources();
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            pass("file");
            return super.openFileInput(name);
        }
    }

    /**
     * The controller runs the service's create step before the tests call its handlers directly.
     */
    Manager manager() {
        return ServiceController.of(new Manager(), null).create().get();
    }

    static Intent intent(String action) {
        return new Intent("com.selmelix.CarSounds.Audio96904.PlaylistManager.action." + action)
                .putExtra(X + "FILENAME", "Audio96904_playlist.json");
    }

    /**
     * This asks for an expansion from the four track arrays and a save afterwards.
     */
    static Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio96904_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio96904_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio96904_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio96904_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    PlaylistManagerStatus status() {
        return Audio96904_PlaylistManager.getStatus(host.app);
    }

    List<String> statuses(String action) {
        List<String> statuses = new ArrayList<>();
        for (Intent sent : host.broadcasts(action)) {
            statuses.add(sent.getStringExtra(X + "STATUS"));
        }
        return statuses;
    }

    /** CANCEL arrives on the main thread while the worker handling intent waits at the point. */
    PlaylistManagerStatus cancelAt(String point, Intent intent, Playlist current) throws Exception {
        // The playlist given here must still be the current one after the cancelled job, which
        // shows that the job did not replace it.
        Audio96904_PlaylistManager.setCurrentPlaylist(current);
        Manager manager = manager();
        manager.blockAt = point;
        // onHandleIntent runs on a separate thread so that the main thread stays free to deliver
        // the CANCEL. Each wait is limited to 20 s.
        manager.worker = new Thread(() -> manager.onHandleIntent(intent));
        manager.worker.start();
        assertTrue(manager.reached.await(20, TimeUnit.SECONDS));
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.go.countDown();
        manager.worker.join(20000);
        assertSame(current, Audio96904_PlaylistManager.getCurrentPlaylist());
        return status();
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        host.savePlaylist("ASSET|horn.ogg|Saved Horn");
        // Each case below cancels at a different point, and each must end in its CANCELLED status.
        // The ERROR broadcasts come in the same order, and no LOADED or EXPANDED broadcast is
        // sent.
        Playlist seed = new Playlist.PlaylistBuilder(host.app).build();
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, cancelAt("file", intent("LOAD"), seed));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, cancelAt("status", expand(), seed));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, cancelAt("resources", expand(), seed));
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING", "CANCELLED_EXPANDING"), statuses("ERROR"));
        assertTrue(host.broadcasts("PLAYLIST_LOADED").isEmpty());
        assertTrue(host.broadcasts("PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void savedFileIsFreshUpToMaxAgeAndNeverFromTheFuture() throws Exception {
        long hour = 3600000L;
        // Each row holds an age, a maximum age and whether the file counts as fresh. A file 59
        // minutes old is fresh under a one-hour limit and one 61 minutes old is not. A file from a
        // minute in the future is stale, and a maximum of 0 accepts an age of 100 hours.
        long[][] ageMaxFresh = {{hour - 60000, hour, 1}, {hour + 60000, hour, 0}, {-60000, hour, 0}, {100 * hour, 0, 1}};
        Manager manager = manager();
        host.savePlaylist("ASSET|horn.ogg|Saved Horn");
        for (long[] c : ageMaxFresh) {
            // The current playlist is cleared first, so a non-null one afterwards can only come
            // from this load.
            Audio96904_PlaylistManager.setCurrentPlaylist(null);
            host.ageSavedPlaylist(c[0]);
            manager.onHandleIntent(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", c[1]));
            assertEquals(c[1] + " " + c[0], c[2] == 1 ? PlaylistManagerStatus.FRESH : PlaylistManagerStatus.STALE, status());
            assertEquals(c[2] == 1, Audio96904_PlaylistManager.getCurrentPlaylist() != null);
        }
        assertEquals("Saved Horn", Audio96904_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // The two fresh rows each broadcast PLAYLIST_LOADED, and the two stale ones each broadcast
        // PLAYLIST_NOT_LOADED with STALE.
        assertEquals(2, host.broadcasts("PLAYLIST_LOADED").size());
        assertEquals(Arrays.asList("STALE", "STALE"), statuses("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void failuresEndInTheirErrorStatus() throws Exception {
        Manager manager = manager();
        // The current playlist is null when SAVE runs, and that job is expected to end in
        // ERROR_SAVING.
        Audio96904_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("SAVE"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        manager.onHandleIntent(expand());
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        // A LOAD intent without the FILENAME extra is expected to end in ERROR_LOADING.
        manager.onHandleIntent(new Intent(intent("LOAD").getAction()));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        assertEquals(Arrays.asList("ERROR_SAVING", "ERROR_EXPANDING", "ERROR_LOADING"), statuses("ERROR"));
        // A truncated JSON file makes the load fail, which is reported as PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        try (java.io.OutputStream out = host.app.openFileOutput("Audio96904_playlist.json", 0)) {
            out.write("{\"savedTimeMillis\":".getBytes());
        }
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses("PLAYLIST_NOT_LOADED"));
    }
}
