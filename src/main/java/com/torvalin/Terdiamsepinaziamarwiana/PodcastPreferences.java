/*
 * Reads the user's playback mode from the default shared preferences by matching the stored string
 * against the PlaybackMode constant names.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Holds a PlaybackMode name. */
    public static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * @return the stored mode; STREAM when none or an unknown name is stored
     */
    public static PlaybackMode getPlaybackMode(final Context context) {
        // The default is null, so an absent key skips the search below.
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, null);
        if (name != null) {
            // Names are compared by hand rather than with valueOf, so an unknown stored name falls
            // through to STREAM instead of throwing.
            for (final PlaybackMode mode : PlaybackMode.values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return PlaybackMode.STREAM;
    }
}
