package com.E.L.I.lab.dev3939.andapps011;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss" below an hour (0 gives "0:00", 65000 gives "1:05"), "h:mm:ss" from an hour on.
     * Milliseconds are cut off, not rounded.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
