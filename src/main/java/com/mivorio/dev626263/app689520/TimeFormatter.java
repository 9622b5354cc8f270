/*
 * Pure string helpers: times are split into hours, minutes and seconds here, and sizes go through
 * Android's Formatter.formatShortFileSize.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.text.format.Formatter;

/** Formats playing times and download sizes for display. */
public class TimeFormatter {
    // "m:ss", or "h:mm:ss" from an hour on.
    public static String formatTime(final int ms) {
        // Negative times show as 0:00 and milliseconds are truncated: 3,661,999 ms gives 3661 s,
        // printed as 1:01:01, and 59,999 gives 0:59.
        final int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(final int seconds) {
        // Whole seconds only; the product fits an int up to 2,147,483 seconds.
        return formatTime(seconds * 1000);
    }

    // format takes the done and the total size, e.g. "Downloading %1$s of %2$s".
    public static String formatProgress(final Context context, final long done, final long total, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKb(final long bytes) {
        // Truncates, so 1,535 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
