/*
 * Turns a millisecond count into minutes and zero-padded seconds for the player's time labels;
 * partial seconds are dropped, so 59999 gives "0:59".
 */
package net.talnevik.soundtrackofpes2014;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss", for example 65000 as "1:05". Negative values give "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale; minutes never roll into hours,
        // so 600000 gives "10:00".
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
