/*
 * Formats a millisecond count as clock time.
 */
package com.sellarex.KicauBurungKolibri;

import java.util.Locale;

/** Formats a play time. */
class TimeFormat {

    /** m:ss, or h:mm:ss from an hour on. */
    static String format(int millis) {
        // Leftover milliseconds are dropped: 3,725,999 gives 3725 s, which is 1 h 2 min 5 s,
        // printed as 1:02:05; 65,000 gives 1:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
