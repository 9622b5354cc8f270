/*
 * Static, stateless checks and text conversions for Uri values, done before a link is opened or
 * shown.
 */
package com.mivorio.dev626263.app689520;

import android.net.Uri;

/** Tells the kinds of links apart and turns them into text for messages. */
public class UriUtils {
    public static boolean isMivorioUri(final Uri uri) {
        // Exact match: the comparison is case-sensitive, and a Uri without a scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayString(final Uri uri) {
        return Uri.decode(uri.toString());
    }

    // Keeps only the characters a dialer takes.
    public static Uri sanitizeTelUri(final Uri uri) {
        // For example, tel:(12) 34-56 becomes tel:123456; digits, +, *, #, comma, semicolon, p and
        // w are kept.
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;pw]", ""));
    }

    // Local content (assets, files, inline pages) stays in the WebView; the rest goes outside.
    public static boolean shouldLoadInWebView(final Uri uri) {
        final String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    // Shortens long addresses for a toast.
    public static String toDisplayText(final String text) {
        // Text over 80 characters is cut to 79 plus an ellipsis, 80 in all; text of 80 or fewer
        // characters is returned as is.
        return text.length() > 80 ? text.substring(0, 79) + "\u2026" : text;
    }
}
