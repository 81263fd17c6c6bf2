/*
 * The start command's entry (stand-in for a device's launcher): opens the launcher activity through AppHost
 * on Robolectric's device and prints what the screen shows. -Dapp.do="step; step ..." acts on it as a user
 * would, printing the screen after each step. Steps: tap N | click ID | menu ID | context N GROUP |
 * contextmenu N | seek MS | wait MS | recreate | reopen | offline | online | dialog positive|negative|cancel.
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
        host.open(intent);
        System.out.println("== opened\n" + host.screen());
        for (String step : System.getProperty("app.do", "").split(";")) {
            final String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "tap": host.tap(Integer.parseInt(words[1])); break;
                case "click": host.click(words[1]); break;
                case "menu": host.menu(words[1]); break;
                case "context": host.context(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                case "contextmenu": System.out.print(host.contextEntries(Integer.parseInt(words[1]))); break;
                case "seek": host.seek(Integer.parseInt(words[1])); break;
                case "wait": host.advance(Long.parseLong(words[1])); break;
                case "recreate": host.recreate(); break;
                case "reopen": host.close(); host.open(null); break;
                case "offline": network(host, false); break;
                case "online": network(host, true); break;
                case "dialog": dialog(host, words[1]); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("== " + step.trim() + "\n" + host.screen());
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
