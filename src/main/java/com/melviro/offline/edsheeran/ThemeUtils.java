/*
 * Reads colors and style ids from a context's theme. The array from loadThemeStyle is meant for
 * exactly one call to readColor or readColorOr, which recycles it, so the same array must not be
 * read twice.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    // Indexes into the array loadThemeStyle returns
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at (a style for toolbar_theme),
     * or 0 when the theme doesn't set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference comes back as its id rather than being followed; an
        // attribute holding a literal value also yields 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    // The primary and secondary text colors a style sets, read with the context's theme
    static TypedArray loadThemeStyle(Context context, int styleId) {
        return context.getTheme().obtainStyledAttributes(styleId, STYLE_COLORS);
    }

    /**
     * The style's primary text color, white when it sets none. Recycles the array.
     */
    static int readColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /**
     * The style's secondary text color, or fallback when it sets none. Recycles the array.
     */
    static int readColorOr(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    /**
     * The color an attribute of the context's theme resolves to, 0 when the theme doesn't set it.
     */
    static int themeColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // The fallback 0 is transparent black, so an unset attribute cannot be told apart from one
        // set to transparent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
