/*
 * Formats playback times for display, always with US digits so the text does not depend on the
 * device locale.
 */
package com.melviro.offline.edsheeran;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. Example: 75000 gives "1:15". Negative
     * values count as 0.
     */
    static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        // The % 60 drops whole hours: 3725000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds,
        // which gives "1:02:05".
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
