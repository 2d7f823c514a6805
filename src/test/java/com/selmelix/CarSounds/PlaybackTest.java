/*
 * Tests playback through the running app. Each test launches the app and acts on it with row taps,
 * transport buttons, menu items and the seek bar. It then checks both what the screen shows and
 * the state reported by AudioService. Time is moved forward with advance, so track ends, clock
 * text and mode changes can be checked without waiting.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.SeekBar;

import com.selmelix.CarSounds.AudioService.PlaybackState;
import com.selmelix.CarSounds.Playlist.RepeatMode;
import com.selmelix.CarSounds.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    /**
     * The service is looked up on every call, so the checks that follow a restart reach the
     * instance that is current at that point.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The share menu starts an activity, and the text it shares is read from that started intent.
     */
    private String share() {
        host.menu("share");
        return shadowOf(host.activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysIt() {
        host.launch();
        // Row 1 is Horn. After 2 s of play the clock shows 0:02 of 0:05, and the seek bar counts
        // in milliseconds, so its progress / 1000 = 2.
        host.tap(1);
        host.advance(2000);
        assertTrue(host.visible("pause"));
        assertFalse(host.visible("play"));
        assertEquals("Horn", host.text("track_title"));
        assertEquals("0:02", host.text("time_current"));
        assertEquals("0:05", host.text("time_total"));
        assertEquals(2, ((SeekBar) host.activity().findViewById(host.id("seekbar"))).getProgress() / 1000);
        assertEquals(PlaybackState.Playing, service().getState());
    }

    @Test
    public void transportControlsAndSeek() {
        host.launch();
        host.tap(0);
        host.advance(1000);
        host.click("pause");
        assertTrue(host.visible("play"));
        assertEquals(PlaybackState.Paused, service().getState());
        // While paused, the current time is hidden at 500 ms and shown again at 1000 ms.
        host.advance(500);
        assertFalse(host.visible("time_current"));
        host.advance(500);
        assertEquals("0:01", host.text("time_current"));
        host.click("play");
        assertTrue(host.visible("pause"));
        assertEquals(1, service().getCurrentPosition() / 1000);
        SeekBar bar = host.activity().findViewById(host.id("seekbar"));
        // A user seek to 3000 ms is faked by calling the seek bar's listener with fromUser set to
        // true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service().getCurrentPosition());
        assertEquals("0:03", host.text("time_current"));
        // Starting from Engine Start (row 0), next goes to Horn. Two presses of prev then reach
        // Tire Screech, the last row, which means prev from the first row wraps around.
        host.click("next");
        assertEquals("Horn", host.text("track_title"));
        host.click("prev");
        host.click("prev");
        assertEquals("Tire Screech", host.text("track_title"));
        assertEquals(PlaybackState.Playing, service().getState());
        host.click("pause");
        host.advance(500);
        // Stop clears the title and resets the clock to 0:00.
        host.menu("stop");
        assertEquals(PlaybackState.Stopped, service().getState());
        assertTrue(host.visible("play"));
        assertEquals("", host.text("track_title"));
        assertEquals("0:00", host.text("time_current"));
    }

    @Test
    public void nextAfterComingBackFollowsTrackPlayedWhileAway() {
        host.launch();
        host.tap(0);
        // The activity is left while Engine Start runs past its end. The service moves on to Horn,
        // and when the activity comes back it shows Horn, so next leads to Turn Signal.
        host.controller.pause().stop();
        host.advance(AppHost.TRACK_MILLIS + 500);
        host.controller.restart().resume();
        host.settle();
        assertEquals("Horn", host.text("track_title"));
        host.click("next");
        assertEquals("Turn Signal", host.text("track_title"));
    }

    @Test
    public void shuffleAndRepeatModesPersistAndReachService() {
        host.launch();
        host.click("indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.click("indicator_shuffle");
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // Each tap on the repeat indicator steps through the modes in this order, showing one
        // toast per step.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            host.click("indicator_repeat");
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        host.menu("shuffle_mode_on");
        host.menu("repeat_mode_single");
        // The modes chosen in the menu must survive a restart, in both directions.
        host.restart();
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        host.menu("shuffle_mode_off");
        host.menu("repeat_mode_all");
        host.restart();
        assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        host.menu("repeat_mode_off");
        assertEquals(RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void endedTrackMovesOnAsRepeatAndShuffleSay() {
        host.launch();
        // Row 4 is the last track. With repeat off, playback stops when it ends.
        host.tap(4);
        host.advance(AppHost.TRACK_MILLIS + 500);
        assertEquals(PlaybackState.Stopped, service().getState());
        assertTrue(host.visible("play"));
        assertEquals("", host.text("track_title"));
        host.menu("repeat_mode_all");
        // With repeat all, the end of the last track wraps around to Engine Start.
        host.tap(4);
        host.advance(AppHost.TRACK_MILLIS + 500);
        assertEquals("Engine Start", host.text("track_title"));
        host.menu("repeat_mode_single");
        // With repeat single, the same track plays again after its full length.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Engine Start", host.text("track_title"));
        assertEquals(PlaybackState.Playing, service().getState());
        host.menu("shuffle_mode_on");
        // The shuffle order is read after shuffle is turned on. The entry at place 2 is then used
        // as a row index, and the end of that track must lead to the entry at place 3.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        host.menu("repeat_mode_off");
        host.tap(order.get(2));
        host.advance(AppHost.TRACK_MILLIS + 500);
        assertEquals(order.get(3).intValue(), service().getPlaylist().getCurrentIndex());
        assertEquals(service().getPlaylist().getCurrentItem().title, host.text("track_title"));
        assertTrue(host.visible("pause"));
    }

    @Test
    public void shareTellsWhatPlays() {
        host.launch();
        // With nothing played yet, the share text uses the app name.
        assertEquals("Listening to Car Sounds", share());
        host.tap(1);
        assertEquals("Listening to Horn", share());
        host.menu("stop");
        // After stop, the share text still names the last track, followed by the suffix. A share
        // from the context menu of row 2 uses the same form.
        assertEquals("Listening to Horn (CarSounds)", share());
        assertTrue(host.chooseContext(2, "Share"));
        assertEquals("Listening to Turn Signal (CarSounds)",
                shadowOf(host.activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackScrollsToItOrShowsToast() throws Exception {
        // Twenty rows are enough for the list to scroll, so the current row can be off screen.
        String[] tracks = new String[20];
        java.util.Arrays.fill(tracks, "ASSET|horn.ogg|Horn");
        host.savePlaylist(tracks);
        host.launch();
        host.menu("goto_current_track");
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared, so the null check at the end proves that the jump showed no
        // toast.
        ShadowToast.reset();

        host.tap(2);
        LinearLayoutManager list = host.activity().layoutManager;
        // After scrolling to the end, row 2, the current track, is out of view before the menu
        // jump brings it back.
        list.scrollToPosition(19);
        host.settle();
        assertTrue(list.findFirstVisibleItemPosition() > 2);
        host.menu("goto_current_track");
        assertTrue(list.findFirstVisibleItemPosition() <= 2 && list.findLastVisibleItemPosition() >= 2);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
