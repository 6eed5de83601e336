/*
 * Resolves attributes against a context's theme with obtainStyledAttributes, reading one value and
 * recycling the TypedArray before returning. obtainStyle differs: it returns an array that is not
 * recycled, so the caller passes it to exactly one of getPrimaryColor or getSecondaryColor, each
 * of which recycles it.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.content.res.TypedArray;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {

    /** The attributes obtainStyle reads from a style, in ascending id order. */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The colour of a theme attribute, or -1 when the theme has none. */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme whose colour is white reads the same as
        // a theme without the colour.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The resource a theme attribute points at, or 0 when it is not set. */
    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The text colours of a style; getPrimaryColor or getSecondaryColor reads and recycles them. */
    static TypedArray obtainStyle(Context context, int styleRes) {
        // Index 0 of the returned array holds textColorPrimary and index 1 holds
        // textColorSecondary, in the order of STYLE_COLORS.
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /** The style's primary text colour, or -1 when it has none. */
    static int getPrimaryColor(TypedArray style) {
        int color = style.getColor(0, -1);
        style.recycle();
        return color;
    }

    /** The style's secondary text colour, or the primary colour when it has none. */
    static int getSecondaryColor(TypedArray style, int primary) {
        // Recycles the array, so it cannot be passed on to getPrimaryColor afterwards.
        int color = style.getColor(1, primary);
        style.recycle();
        return color;
    }
}
