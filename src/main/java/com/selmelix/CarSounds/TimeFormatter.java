package com.selmelix.CarSounds;

import java.util.Locale;

/**
 * Formats playback times for the elapsed and total time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, e.g. 61000 gives "1:01"; minutes are not capped at 59.
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
