/*
 * Looks up a screen's title by its position in the activity_000_classes array, builds a string
 * resource name from that entry and falls back to the app's label when no such string exists.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the screens listed in activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * @param index position in activity_000_classes; -1 (or a screen without a title string)
     *              gives the app's label
     * @return the string named "&lt;class name&gt;_activity_title" for that entry
     */
    public static String getTitle(final Context context, final int index) {
        final Resources resources = context.getResources();
        final String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        // Indexes out of range, including -1, skip the lookup and go straight to the app label.
        if (index >= 0 && index < classNames.length) {
            final int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                    context.getPackageName());
            // getIdentifier gives 0 when no string has that name, for example a screen class with
            // no title resource.
            if (id != 0) {
                return resources.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
