/*
 * Stand-in for the device's media store (authority "media"), for the start command and the tests: Robolectric's own
 * is backed by SQLite, which has no native library on every machine. It keeps its rows in memory and serves only what
 * the app calls: insert, query (selection "column=? AND ..."), update, delete and openFile for the rows it holds. A row's
 * file is its _data, or relative_path + _display_name under the device's external storage.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds rows in a TreeMap keyed by a counter that starts at 1, so ids are never reused and every
 * query returns rows in id order.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues();
        put(row, values);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            final String path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            row.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(),
                    path != null ? path : Environment.DIRECTORY_MUSIC), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        final long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        final List<ContentValues> found = matching(uri, selection, args);
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : found.isEmpty() ? new String[] { MediaStore.MediaColumns._ID } : found.get(0).keySet().toArray(new String[0]));
        for (ContentValues row : found) {
            final Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(cursor.getColumnName(i));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        final List<ContentValues> found = matching(uri, selection, args);
        for (ContentValues row : found) {
            put(row, values);
        }
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        final List<ContentValues> found = matching(uri, selection, args);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        }
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        final List<ContentValues> found = matching(uri, null, null);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final List<ContentValues> found;
        synchronized (this) {
            found = matching(uri, null, null);
        }
        if (found.size() != 1 || !isItem(uri)) {
            throw new FileNotFoundException("no media row " + uri);
        }
        final File file = new File(found.get(0).getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Booleans are stored as the 1 or 0 a media store column holds. */
    private static void put(ContentValues row, ContentValues values) {
        for (String key : values.keySet()) {
            final Object value = values.get(key);
            row.putObject(key, value instanceof Boolean ? (Boolean) value ? 1 : 0 : value);
        }
    }

    private static boolean isItem(Uri uri) {
        final String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private List<ContentValues> matching(Uri uri, String selection, String[] args) {
        final List<ContentValues> found = new ArrayList<>();
        final String[] terms = selection == null || selection.isEmpty() ? new String[0] : selection.split(" AND ");
        for (ContentValues row : rows.values()) {
            // The uri's path counts only for a trailing id, so a collection uri matches rows of
            // every kind, unlike Android, which keeps audio, images and other collections apart.
            boolean match = !isItem(uri) || row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri);
            for (int i = 0; match && i < terms.length; i++) {
                if (!terms[i].trim().endsWith("=?")) {
                    // Only equality terms joined by AND are served; Android's media store takes
                    // any SQL selection.
                    throw new IllegalArgumentException("selection not served by the stand-in: " + selection);
                }
                match = args[i].equals(row.getAsString(terms[i].trim().replaceFirst("\\s*=\\?$", "")));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }
}
