/*
 * Turns URIs into started activities or intents. Web links go to ACTION_VIEW. An internal link's
 * host is resolved to an activity class in the app's package and checked with PackageManager
 * before launch. sms links are rebuilt with the number split from the body query.
 */
package com.mivorio.dev626263.app689520;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens links outside the WebView: the browser, SMS apps and the app's own pages, which
 * "mivorio://Page/path" links name (the path becomes the page's NAVIGATION_PAGE).
 */
public class LinkHandler {
    /**
     * NEW_TASK lets this run from a non-Activity context; when no app handles the URL, the
     * exception from startActivity goes to the caller.
     */
    public static void openInBrowser(final Context context, final String url) throws ActivityNotFoundException {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Returns false when the link names no page of the app.
    public static boolean handleInternalUri(final Activity activity, final Uri uri) {
        final String page = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        final Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
        try {
            // The lookup comes first so an unknown page returns false rather than letting
            // startActivity throw.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
        // Only links with a host and a non-empty path pass one, such as "/path"; the opaque form
        // never does.
        if (uri.getHost() != null && uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra("com.mivorio.dev626263.app689520.NAVIGATION_PAGE", uri.getPath());
        }
        activity.startActivity(intent);
        return true;
    }

    // sms: views the message, smsto: starts writing one; a body query becomes its text.
    public static Intent createSmsIntent(final Uri uri, final String scheme) {
        // "sms:12345?body=Hi" gives number "12345" and text "Hi". The text is everything after
        // "?body=", so body is read only as the first query parameter, and any parameters after it
        // become part of the text.
        final String number = uri.getSchemeSpecificPart().split("\\?")[0];
        final Intent intent = new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(scheme + ":" + number));
        final int query = uri.getSchemeSpecificPart().indexOf("?body=");
        if (query >= 0) {
            intent.putExtra("sms_body", uri.getSchemeSpecificPart().substring(query + 6));
        }
        return intent;
    }
}
