/*
 * Launches the main activity and checks its first screen. It checks the action bar title, the five
 * default rows as "title | description", the player controls that are visible and the pause button
 * that is not, the control bar colour against the theme's colorPrimary, and that no up arrow is
 * shown.
 */
package com.selmelix.CarSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleRowsAndControls() {
        AppHost host = new AppHost();
        Audio96904 activity = host.launch();
        assertEquals("Car Sounds", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Engine Start | A car engine starting up", "Horn | A short honk of a car horn",
                "Turn Signal | The ticking of a turn signal", "Door Close | A car door closing",
                "Tire Screech | Tires screeching on the road"), host.rows());
        // Each view id doubles as the assertion message.
        for (String id : new String[]{"prev", "play", "next", "indicator_shuffle", "indicator_repeat", "seekbar", "track_title"}) {
            assertTrue(id, host.visible(id));
        }
        assertFalse(host.visible("pause"));
        View controls = activity.findViewById(R.id.music_controls);
        // The cast requires a solid-colour background; any other drawable fails the test with a
        // ClassCastException.
        assertEquals(ThemeAttrs.getAttrColor(activity, R.attr.colorPrimary), ((ColorDrawable) controls.getBackground()).getColor());
        // The flag is tested with a bitmask, so other display options don't affect the result.
        assertFalse("no parent to go up to", (activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
