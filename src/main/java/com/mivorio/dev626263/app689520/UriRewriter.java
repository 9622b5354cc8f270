/*
 * Static helpers with no state; only toExternalUri can fail.
 */
package com.mivorio.dev626263.app689520;

import android.net.Uri;

/** Prepares links for the apps outside that open them. */
public class UriRewriter {
    /**
     * The code names the kind of app the link goes to (5432 phone, SMS and store, 5418 mail and
     * maps, 5383 video); each takes the link as it is.
     */
    public static Uri rewrite(final Uri uri, final int code) {
        return uri;
    }

    // The browser takes only absolute links.
    public static Uri toExternalUri(final Uri uri) {
        // A relative link such as song.mp3 has no scheme and is refused.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("Not an absolute link: " + uri);
        }
        // normalizeScheme only lowercases the scheme, so HTTP becomes http; the rest is kept as it
        // is.
        return uri.normalizeScheme();
    }
}
