/*
 * The start command's entry (stand-in for a device's launcher): opens the launcher activity through AppHost
 * on Robolectric's device and prints what the screen shows. -Dapp.do="step; step ..." acts on it as a user
 * would, printing the screen after each step. Steps: tap N | click ID | menu ID | context N GROUP |
 * contextmenu N | seek MS | wait MS | recreate | reopen | offline | online | dialog positive|negative|cancel |
 * grant | deny | writesettings allow|refuse | sounds.
 * -Dapp.playlist=FILE starts with that saved playlist (Playlist.Serializer's JSON); -Dapp.autoplay=N sets AutoPlayTrack.
 * Run by `mvn -q -Pstart test`; the default test run leaves it out.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives the app on Robolectric from system properties. It loads an optional saved playlist and
 * start extra, opens the screen, then runs each step from app.do, printing the screen and any
 * activities the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws java.io.IOException {
        final AppHost host = new AppHost();
        final String playlist = System.getProperty("app.playlist", "");
        if (!playlist.isEmpty()) {
            // a saved playlist, as the manager would have left it: copied in and saved again, so it is fresh
            final String name = "Audio583242_playlist.json";
            java.nio.file.Files.copy(java.nio.file.Paths.get(playlist), new java.io.File(host.app.getFilesDir(), name).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            final Playlist.Serializer serializer = new Playlist.Serializer();
            serializer.load(host.app, name);
            new Playlist.Serializer(new Playlist(serializer, host.app)).save(host.app, name);
        }
        final String autoPlay = System.getProperty("app.autoplay", "");
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!autoPlay.isEmpty()) {
            intent.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        if (Boolean.getBoolean("app.offline")) { // -Dapp.offline=true: the device has no network when the screen opens
            network(host, false);
        }
        host.open(intent);
        System.out.println("== opened\n" + host.screen());
        for (String step : System.getProperty("app.do", "").split(";")) {
            final String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("== " + step.trim()); // what the step prints comes under its name, then the screen
            switch (words[0]) {
                case "tap": host.tap(Integer.parseInt(words[1])); break;
                case "click": host.click(words[1]); break;
                case "menu": // an item the menu does not show: the user finds nothing to choose, and goes on
                    try { host.menu(words[1]); } catch (IllegalArgumentException e) { System.out.println(e.getMessage()); }
                    break;
                case "context": host.context(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                case "contextmenu": System.out.print(host.contextEntries(Integer.parseInt(words[1]))); break;
                case "seek": host.seek(Integer.parseInt(words[1])); break;
                case "wait": host.advance(Long.parseLong(words[1])); break;
                case "recreate": host.recreate(); break;
                case "reopen": host.close(); host.open(null); break;
                case "offline": network(host, false); break;
                case "online": network(host, true); break;
                case "dialog": dialog(host, words[1]); break;
                case "grant": case "deny": permission(host, words[0].equals("grant")); break;
                case "writesettings": writeSettings(host, words[1].equals("allow")); break;
                case "sounds": sounds(host); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println(host.screen());
            // Started activities are only printed and never run. The app stays in front, and a
            // permission or settings screen is answered later by grant, deny or writesettings,
            // which deliver its result by hand.
            for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started + " " + started.getExtras());
                asked = started; // the system screen now on top, answered by grant/deny/writesettings
            }
        }
    }

    private static Intent asked;

    /** The user answers the app's permission prompt (none showing: sets the storage permission beforehand). */
    static void permission(AppHost host, boolean allow) {
        final boolean prompt = asked != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction());
        final String[] names = prompt ? asked.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
                : new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
        final int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? 0 : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(host.app).grantPermissions(names);
        } else {
            shadowOf(host.app).denyPermissions(names);
            for (String name : names) { // after a denial the system asks the app for its rationale
                // Rationale becomes true after every denial, whereas Android gives false once the
                // user has chosen not to be asked again.
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
            }
        }
        if (prompt) {
            shadowOf(host.activity()).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            asked = null;
        }
        host.drain();
    }

    /** The user switches "modify system settings" for the app; if the app opened that screen, goes back to the app. */
    static void writeSettings(AppHost host, boolean allow) {
        host.app.getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allow ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
        if (asked != null && android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.getAction())) {
            shadowOf(host.activity()).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
            asked = null;
        }
        host.drain();
    }

    /** Prints the device's default ringtone, notification and alarm sounds: uri, file and its size. */
    static void sounds(AppHost host) {
        for (int type : new int[] { 1, 2, 4 }) {
            final android.net.Uri uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            String file = "";
            if (uri != null && "media".equals(uri.getAuthority())) {
                try (android.database.Cursor c = host.app.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
                    file = c.moveToFirst() ? " " + c.getString(0) + " (" + new java.io.File(c.getString(0)).length() + " bytes)" : " (no row)";
                }
            }
            System.out.println(new String[] { "", "ringtone", "notification", "", "alarm" }[type] + ": " + uri + file);
        }
    }

    static void network(AppHost host, boolean online) {
        final ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    static void dialog(AppHost host, String choice) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (choice.equals("cancel")) {
            dialog.cancel();
        } else if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(choice.equals("positive")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (!(dialog instanceof ProgressDialog)) {
            ((android.app.AlertDialog) dialog).getButton(choice.equals("positive")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        host.drain();
    }
}
