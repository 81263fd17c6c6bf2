/*
 * Keeps the ad calls that screens make in one place; both entry points do nothing, so an ad layout
 * passed in keeps its current children and visibility.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is joined, so it loads and shows nothing and leaves
 * the ad layout as it is.
 */
public final class AdManager {

    /**
     * Not instantiable; callers use only the static methods.
     */
    private AdManager() {
    }

    /** Would fill layout with a content ad; the stand-in does nothing. */
    public static void loadContentAd(final Activity activity, final LinearLayout layout) {
    }

    /** Would refresh the loaded ads; the stand-in does nothing. */
    public static void refresh() {
    }
}
