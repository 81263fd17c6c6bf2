/*
 * Static helpers that read a theme: they resolve an attribute to a colour or a resource id, and
 * read a theme's primary and secondary text colours into a two-element array. getPrimaryColor and
 * getSecondaryColor then read that array by index 0 and 1. An attribute the theme does not set
 * gives 0, null or the caller's fallback.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and resources from the context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour the theme gives attr, or 0 when it gives none
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour literal: data already holds the ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the value must name a colour resource (a selector, say) to be loaded. Anything
        // else gives 0, which is also transparent black, so a caller cannot tell it from an
        // explicit transparent colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * @return the resource id the theme gives attr (a style, say), or 0 when it gives none
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to an inline literal rather than a
            // resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the primary and secondary text colours of a theme; an entry is null when the theme
     * sets none
     */
    public static ColorStateList[] getTextColors(final Context context, final int themeResId) {
        // obtainStyledAttributes needs the attributes in ascending order, as these are.
        final TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {
                android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            // Index 0 is primary and 1 is secondary, matching the attribute array; both getters
            // depend on this order.
            return new ColorStateList[] {array.getColorStateList(0), array.getColorStateList(1)};
        } finally {
            // Recycled on every path; the TypedArray must not be used after this.
            array.recycle();
        }
    }

    /**
     * @return the default primary text colour, black when there is none
     */
    public static int getPrimaryColor(final ColorStateList[] textColors) {
        // Expects the array from getTextColors; an empty array throws here.
        return textColors[0] != null ? textColors[0].getDefaultColor() : Color.BLACK;
    }

    /**
     * @return the default secondary text colour, or fallback when there is none
     */
    public static int getSecondaryColor(final ColorStateList[] textColors, final int fallback) {
        return textColors[1] != null ? textColors[1].getDefaultColor() : fallback;
    }
}
