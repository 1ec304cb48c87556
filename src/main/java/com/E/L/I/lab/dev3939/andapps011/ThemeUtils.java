package com.E.L.I.lab.dev3939.andapps011;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    // Sorted, as obtainStyledAttributes needs: primary then secondary text colour.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute resolves to, or 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute names, or 0 when it names none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text colours of a style, read by getTextColor.
     */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    /**
     * The style's primary text colour (white when it has none); the array is recycled.
     */
    public static int getTextColor(TypedArray style) {
        return getColor(style, 0, Color.WHITE);
    }

    /**
     * The style's secondary text colour, or the fallback; the array is recycled.
     */
    public static int getTextColor(TypedArray style, int fallback) {
        return getColor(style, 1, fallback);
    }

    private static int getColor(TypedArray style, int index, int fallback) {
        int color = style.getColor(index, fallback);
        style.recycle();
        return color;
    }
}
