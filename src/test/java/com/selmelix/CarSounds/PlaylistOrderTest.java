/*
 * Tests that Playlist's advance and moveToPrevious obey the repeat and shuffle modes. The list
 * helper fills a Playlist with n asset items. Each test then moves the current index with
 * END_OF_TRACK or MANUAL advances and with moveToPrevious, and checks the boolean result and the
 * index that follows.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmelix.CarSounds.Playlist.AdvanceSource;
import com.selmelix.CarSounds.Playlist.RepeatMode;
import com.selmelix.CarSounds.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest {

    private static Playlist list(int n) {
        Playlist p = new Playlist();
        for (int i = 0; i < n; i++) {
            p.items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        return p;
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist p = list(3);
        // The first advance of a new three-item playlist lands on index 0. Under the default
        // repeat mode, END_OF_TRACK on the last item returns false and the index stays at 2, while
        // a MANUAL advance wraps to 0.
        assertTrue(p.advance(AdvanceSource.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceSource.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceSource.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK makes END_OF_TRACK replay the same index, 0 stays 0, yet a MANUAL advance
        // still steps on to 1.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceSource.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceSource.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // ALL_TRACKS wraps 2 to 0 at the end of a track, and moveToPrevious wraps 0 back to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceSource.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        // Both moves return false on an empty playlist.
        assertFalse(list(0).advance(AdvanceSource.MANUAL));
        assertFalse(list(0).moveToPrevious());
    }

    @Test
    public void shuffleOrderIsFollowedBothWays() {
        Playlist p = list(6);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // After shuffle, shuffleOrder must hold each index 0 to 5 exactly once.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        List<Integer> played = new ArrayList<>();
        // The loop ends when advance returns false at the end of the order. Because played equals
        // order, the first advance lands on order[0].
        while (p.advance(AdvanceSource.END_OF_TRACK)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(order, played);
        // Stepping back from order[5] passes through order[4] down to order[0], and one more step
        // wraps to order[5].
        for (int pos = 4; pos >= 0; pos--) {
            p.moveToPrevious();
            assertEquals(order.get(pos), Integer.valueOf(p.getCurrentIndex()));
        }
        p.moveToPrevious();
        assertEquals(order.get(5), Integer.valueOf(p.getCurrentIndex()));
        // After an item is added straight to items, the next advance must leave shuffleOrder with
        // 7 entries.
        p.items.add(new AudioItem("t6.ogg", "T6", "", AudioItem.TrackType.ASSET));
        p.advance(AdvanceSource.MANUAL);
        assertEquals(7, p.shuffleOrder.size());
    }
}
