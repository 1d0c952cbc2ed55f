package com.branerix.souidane;

/**
 * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(final int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
