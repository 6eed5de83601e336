/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.mivorio.dev842139.app995173;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        // Negative times clamp to "0:00"; 3 725 000 ms is 3725 s, which gives hours 1 and
        // "1:02:05".
        int seconds = Math.max(0, ms) / 1000;
        int hours = seconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
