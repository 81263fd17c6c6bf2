/*
 * Robolectric tests of setting a playlist row as the ringtone, notification or alarm sound from
 * its context menu. Each path passes the same gates in order. First comes the WRITE_SETTINGS app
 * op with its explaining dialog and system screen, then the storage permission with an optional
 * rationale dialog and the prompt. Last come checks for telephony, external storage and track
 * type, before the file is copied into the matching public folder and made the default. Helpers
 * answer prompts and dialogs through Robolectric shadows, and assertSet follows the default URI
 * back to its media row and file.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The runtime permission the app asks for before writing the sound file.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = new AppHost();

    private Intent next(String action) {
        // Takes the next activity the app started, if any. Passing null asserts that nothing was
        // started, such as a second permission prompt.
        final Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(action, intent == null ? null : intent.getAction());
        return intent;
    }

    /** Answers the storage permission prompt; null: dismissed, with empty result arrays. */
    private void prompt(Boolean allow) {
        final Intent asked = next(PackageManager.ACTION_REQUEST_PERMISSIONS);
        Intent data = null;
        if (allow != null) {
            if (allow) {
                // Granting on the shadow first makes the app's own permission check agree with the
                // result code, 0 for granted and -1 for denied.
                shadowOf(host.app).grantPermissions(STORAGE);
            }
            data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { allow ? 0 : -1 });
        }
        // drain runs the work the result queued, so its effect can be checked right after.
        shadowOf(host.activity()).receiveResult(asked, Activity.RESULT_OK, data);
        host.drain();
    }

    private void writeSettings(boolean allow) {
        // MODE_ERRORED here stands for the user refusing to let the app change system settings.
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** The default sound of the type is a media row of that kind whose file, in the folder, holds the bytes. */
    private void assertSet(int type, String folder, byte[] bytes) throws IOException {
        try (Cursor c = host.app.getContentResolver().query(sound(type),
                new String[] { "_data", "is_ringtone", "is_notification", "is_alarm" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            final File file = new File(c.getString(0));
            assertEquals(folder, file.getParentFile().getName());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            // RingtoneManager's types are 1, 2 and 4, so this weighted sum equals the type only
            // when exactly the matching flag is set. An alarm row gives 0 + 0 + 4 = 4.
            assertEquals(type, c.getInt(1) + c.getInt(2) * 2 + c.getInt(3) * 4);
        }
    }

    private byte[] asset(String name) throws IOException {
        // Bundled tracks sit under the Audio583242 assets folder, and their bytes are what the
        // copied file must hold.
        return host.app.getAssets().open("Audio583242/" + name).readAllBytes();
    }

    private void dialog(String button) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StartApp.dialog(host, button);
    }

    @Test
    public void setsBundledTrackAsRingtoneNotificationAndAlarm() throws IOException {
        host.open(null);
        // In context(row, item), item 1 sets the ringtone, 2 the notification and 3 the alarm
        // sound, as the assertSet types show.
        host.context(0, 1);
        prompt(true);
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("tone_low.wav"));
        final Uri ringtone = sound(TYPE_RINGTONE);
        // Once storage is granted no further prompt appears, and choosing row 0 as ringtone again
        // leaves the same default URI.
        host.context(1, 2);
        host.context(2, 3);
        host.context(0, 1);
        next(null);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset("tone_mid.wav"));
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("tone_high.wav"));
        assertEquals(ringtone, sound(TYPE_RINGTONE));
    }

    @Test
    public void refusedWriteSettingsOrDeniedStorageSetsNothing() {
        // With the op refused, the app first shows a dialog. Negative opens nothing, and positive
        // opens the system settings screen for this package.
        writeSettings(false);
        host.open(null);
        host.context(0, 3);
        dialog("negative");
        next(null);
        host.context(0, 3);
        dialog("positive");
        Intent screen = next(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        assertEquals("package:" + host.app.getPackageName(), screen.getDataString());
        shadowOf(host.activity()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        host.drain();
        next(null);
        host.context(0, 3);
        dialog("positive");
        screen = next(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The screen returns RESULT_CANCELED both times, so only the op's state on return decides
        // whether the flow goes on to the storage prompt. That prompt is then denied.
        writeSettings(true);
        shadowOf(host.activity()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        host.drain();
        prompt(false);
        assertNull(sound(TYPE_ALARM));
    }

    @Test
    public void liveStreamRefusedRemoteFileDownloadedFailedDownloadSetsNothing() throws IOException {
        // Port 0 lets the system pick a free loopback port. Only /tone.wav answers 200; any other
        // path gets 404 with the same body.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            final byte[] body = "RIFF-tone".getBytes(UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/tone.wav") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            final String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/";
            Files.write(new File(host.app.getFilesDir(), "Audio583242_playlist.json").toPath(),
                    ("{\"savedAt\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"" + url
                            + "live\",\"type\":\"live\",\"title\":\"Radio\"},{\"uri\":\"" + url
                            + "tone.wav\",\"type\":\"remote\"},{\"uri\":\"" + url + "gone.wav\",\"type\":\"remote\"}]}")
                            .getBytes(UTF_8));
            // Storage is granted up front so these choices skip the prompt.
            shadowOf(host.app).grantPermissions(STORAGE);
            host.open(null);
            // A live stream is refused with a toast, and the remote tone.wav is downloaded into
            // the alarms folder. The 404 for gone.wav leaves the notification unset.
            host.context(0, 2);
            assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
            assertNull(sound(TYPE_NOTIFICATION));
            host.context(1, 3);
            assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "RIFF-tone".getBytes(UTF_8));
            host.context(2, 2);
            assertNull(sound(TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rationaleDialogThenDismissedPromptSetsNothing() throws IOException {
        // With a rationale due, the first choice shows a dialog before any prompt, and declining
        // it starts nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.open(null);
        host.context(0, 2);
        dialog("negative");
        next(null);
        host.context(0, 2);
        assertEquals(host.app.getString(R.string.file_save_permission_request),
                AppHost.texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).trim());
        dialog("positive");
        // A dismissed prompt returns no data and sets nothing. The next try shows the rationale
        // again, and a grant sets row 0 as the notification.
        prompt(null);
        assertNull(sound(TYPE_NOTIFICATION));
        host.context(0, 2);
        dialog("positive");
        prompt(true);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset("tone_low.wav"));
    }

    @Test
    public void noTelephonyOrNoStorageSetsNothing() {
        host.open(null);
        host.context(0, 1);
        // The phone type is set to none after the ringtone choice but before the grant, so the
        // telephony check runs once storage is allowed. Afterwards the ringtone entry is gone from
        // row 0's menu.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        prompt(true);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(host.contextEntries(0).contains(host.app.getString(R.string.audio_context_menu_ringtone)));
        // Without mounted external storage, the alarm choice fails with a toast that names the
        // sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.context(0, 3);
        assertEquals("Unable to set your alarm sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_RINGTONE));
        assertNull(sound(TYPE_ALARM));
    }
}
