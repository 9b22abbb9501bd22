/*
 * Turns milliseconds into a clock string, with a negative value shown as 0:00.
 */
package com.mivorio.dev850235.app1031699;

import java.util.Locale;

/**
 * Formats a playback time: m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division drops partial seconds: 59999 gives 0:59, and 3723000 gives 1:02:03.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
