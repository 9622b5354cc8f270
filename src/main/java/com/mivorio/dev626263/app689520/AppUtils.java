/*
 * Reads the app's label and the theme's accent color, and maps between a page class name and its
 * index in R.array.activity_000_classes, and from an index to that activity's label.
 */
package com.mivorio.dev626263.app689520;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import java.util.Arrays;

/** The app's name and colors, and its podcast pages as R.array.activity_000_classes lists them. */
public class AppUtils {
    public static int getAccentColor(final Context context) {
        final TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no colorAccent, and then -1 is
        // returned in place of a color.
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : -1;
    }

    // The app's name; the accent color is not part of the plain text.
    public static String getTitle(final Context context, final int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // The page's place in the list of pages, -1 when it is not listed.
    public static int getPodcastId(final Context context, final String className) {
        // indexOf compares with equals, so when a class name is listed twice the first position
        // wins.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    // The title of the page at that place, "" when there is none.
    public static String getPodcastTitle(final Context context, final int podcastId) {
        final String[] pages = context.getResources().getStringArray(R.array.activity_000_classes);
        try {
            final PackageManager packageManager = context.getPackageManager();
            // An index outside the array, -1 included, raises ArrayIndexOutOfBoundsException and
            // gives ""; so does a class the package manager does not know. With three pages, id 2
            // gives the third page's label and id 3 gives "".
            return packageManager.getActivityInfo(new ComponentName(context, pages[podcastId]), 0).loadLabel(packageManager).toString();
        }
        catch (ArrayIndexOutOfBoundsException | PackageManager.NameNotFoundException ex) {
            return "";
        }
    }
}
