/*
 * Reports whether the device has a connected active network, using a Context held in a static
 * field. init() must run before isOnline() can answer true; until then every call reports offline.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. Callers ask without a Context, so the screens and services hand in theirs
 * through init() when they are created.
 */
public final class NetworkUtil {

    private static volatile Context appContext;

    private NetworkUtil() {
    }

    public static void init(final Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held after it is destroyed.
        appContext = context.getApplicationContext();
    }

    /**
     * @return true when the active network is connected; false before init() or without one
     */
    public static boolean isOnline() {
        // Read once into a local, so a concurrent init() cannot change the value between the null
        // check and its use.
        final Context context = appContext;
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
