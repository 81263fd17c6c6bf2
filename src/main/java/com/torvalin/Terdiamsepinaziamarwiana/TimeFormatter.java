/*
 * Turns a millisecond count into a minutes-and-seconds label, dropping any part of a second and
 * letting minutes grow past 59.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds
     * @return minutes and seconds as "m:ss", e.g. "0:00" or "12:05"
     */
    public static String formatTime(final int ms) {
        // Integer division truncates, so 125999 ms gives 125 s, which is 2 min 5 s, shown as
        // "2:05".
        final int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
