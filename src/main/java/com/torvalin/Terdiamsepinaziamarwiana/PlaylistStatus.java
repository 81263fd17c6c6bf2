/*
 * States of the manager's load, expand and save steps; each step has an in-progress value and its
 * outcomes.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * The playlist manager's latest status, kept in its SharedPreferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    ERROR_LOADING,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
