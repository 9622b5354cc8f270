/*
 * Three static helpers. getAttrValue reads a theme attribute. resolveReference and toColor work as
 * a pair: the first opens a TypedArray that the second reads once and recycles.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads values out of the current theme and the styles it names. */
public class ThemeAttributes {
    // The resource an attribute of the theme names, 0 when it is unset.
    public static int getAttrValue(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is false, so for a reference attribute data is the referenced resource id,
        // not the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    // The primary text color of a style, to be read with toColor.
    public static TypedArray resolveReference(final Context context, final int styleResId) {
        return context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
    }

    // -1 when the style sets no color.
    public static int toColor(final TypedArray values) {
        final int color = values.getColor(0, -1);
        // After recycle the array must not be used again, so each array goes through toColor only
        // once.
        values.recycle();
        return color;
    }
}
