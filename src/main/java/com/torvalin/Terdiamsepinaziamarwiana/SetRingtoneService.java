/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type. setSound opens the track, registers a new or existing media store
 * row and sets it as the system default, returning whether the default now points at it. The
 * broadcast is the only reply, so callers listen for both actions. From Android 10 the media store
 * creates the file and the bytes go through its output stream; before that the file is written to
 * the public folder first.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public ringtones, notifications or alarms folder, registers it with the
 * media store as that kind of sound and makes it the default. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions carry the class's full name as prefix, so they cannot clash with other
     * apps' keys.
     */
    private final static String prefix = "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.";
    private final static String extraAudioItem = prefix + "AUDIO_ITEM";
    private final static String extraAudioFolder = prefix + "AUDIO_FOLDER";
    private final static String extraRingtoneType = prefix + "RINGTONE_TYPE";
    private final static String actionRingtoneSet = prefix + "RINGTONE_SET";
    private final static String actionError = prefix + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(extraAudioItem);
        final String folder = intent.getStringExtra(extraAudioFolder);
        // A missing type extra means a ringtone.
        final int type = intent.getIntExtra(extraRingtoneType, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        // With no item or no uri nothing is tried, and ERROR is sent.
        if (item != null && item.uri != null) {
            try {
                done = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(done ? actionRingtoneSet : actionError);
        // A receiver's IntentFilter must list this category, or the broadcast will not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        // Any type other than notification or alarm uses the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // A uri ending in "/a/tone.mp3" gives "tone.mp3"; when there is no last segment the title
        // is used as the file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        // The extension is lower-cased before lookup, so "Tone.MP3" finds the type for "mp3". A
        // name without a dot gives no MIME type here.
        final int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());

        // Bundled assets live under the playlist folder, as the activity opens them.
        HttpURLConnection connection = null;
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode() sends the request. Any status but 200 aborts, and the connection
            // is closed before throwing because the finally below is not yet in force.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            // A type found from the extension wins over the server's Content-Type.
            if (mimeType == null) {
                mimeType = connection.getContentType();
            }
            in = connection.getInputStream();
        } else {
            // A uri without a scheme is a plain file path; anything else goes through the content
            // resolver.
            final Uri uri = Uri.parse(item.uri);
            in = uri.getScheme() == null ? new FileInputStream(item.uri) : getContentResolver().openInputStream(uri);
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // A type that is not audio, such as a server's "application/octet-stream", is stored as
        // "audio/mpeg".
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        // For the three known types exactly one flag is true, and IS_MUSIC is false so the sound
        // is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // From Android 10 the media store places the file in the public folder and hands out its
        // stream; before, the file is written there and its path registered.
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String selection;
        final String[] selectionArgs;
        Uri soundUri = null;
        try {
            if (scoped) {
                // Nothing is written yet: the media store will create the file from DISPLAY_NAME
                // and RELATIVE_PATH, and the selection finds a row already at that place.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[] { directory + "/", name };
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; a missing folder shows up as FileOutputStream failing.
                dir.mkdirs();
                final File file = new File(dir, name);
                try {
                    // copy() closes the output. On failure the partial file is deleted, so no
                    // broken sound remains under that name.
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Read after the copy, so it is the final size.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[] { file.getAbsolutePath() };
            }

            // A sound set before already has its row: reuse it instead of adding another.
            final Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                    selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        soundUri = ContentUris.withAppendedId(table, cursor.getLong(0));
                        // The existing row gets the new title, type and flags.
                        resolver.update(soundUri, values, null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (soundUri == null) {
                soundUri = resolver.insert(table, values);
            }
            if (soundUri == null) {
                // The media store gave no row, so false becomes the ERROR broadcast; the finally
                // still closes the input.
                return false;
            }
            if (scoped) {
                try {
                    // "wt" truncates, so bytes left from a longer earlier sound do not survive; if
                    // the write fails, the row is deleted.
                    copy(in, resolver.openOutputStream(soundUri, "wt"));
                } catch (IOException e) {
                    resolver.delete(soundUri, null, null);
                    throw e;
                }
            }
        } finally {
            // Runs on every path, including the early return, so the input and any connection are
            // always closed.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The system ignores a sound it cannot resolve, so the default is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        // Success means the system reports back exactly this uri as the default.
        return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null, so that case is reported as an IOException.
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only the output is closed here; the caller owns and closes the input.
            out.close();
        }
    }
}
