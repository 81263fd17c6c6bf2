/*
 * Gates downloads on network state alone, asking NetworkUtil.isOnline with no further policy.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * @return true when downloads may start: whenever the device is online
     */
    public static boolean isDownloadAllowed() {
        return NetworkUtil.isOnline();
    }
}
