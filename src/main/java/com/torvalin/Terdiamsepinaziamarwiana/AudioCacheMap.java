/*
 * Keeps one CacheItem per track URI, in insertion order, holding its download path, status, cached
 * flag, size and play position. Setters create items on demand through obtain, which calls trim to
 * evict the oldest entries once bufferSize is exceeded. Evicted files are deleted in the
 * background and reported to the RemovalListener. Status changes go to statusListener outside the
 * lock. The whole map is saved by write and restored by read, and mergeFrom folds another map into
 * this one.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The offline cache: CacheItems keyed by their URI, oldest first. With more items than
 * bufferSize the oldest is dropped and its file deleted. Saved to and read from a file with Java
 * serialization; the listeners are not saved. Methods are synchronized because the saver and
 * updater write it from their worker threads.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A shared map with bufferSize 0, so trim never evicts from it, and with no removal listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface RemovalListener {
        void onRemoved(String key, String path, boolean done);
    }

    /**
     * Static, so one directory serves every map, and it is not serialized with them; setDirectory
     * must run first for generatePath to point into audio_cache.
     */
    private static String directory = "";

    /**
     * 0 or less turns eviction off; any other value is the largest number of items kept.
     */
    private final int bufferSize;
    /**
     * Insertion order makes iteration start at the oldest key, and removing a key before putting
     * it again moves it to the newest end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Transient, so a map returned by read has no listeners until they are set again.
     */
    transient RemovalListener removalListener;
    transient StatusListener statusListener;

    public AudioCacheMap(int bufferSize, RemovalListener removalListener) {
        this.bufferSize = bufferSize;
        this.removalListener = removalListener;
    }

    /**
     * Sets the directory of downloaded files: "audio_cache" under the app's external files
     * directory, or under its internal one when there is no external storage.
     */
    public static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return a path in getDirectory for the key: a hash of the key and its last path segment
     */
    public String generatePath(String key) {
        // A null key gives an empty name part and is hashed as 0.
        String name = key == null ? "" : key;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        final String prefix = String.format(Locale.US, "%08x", key == null ? 0 : key.hashCode());
        // A key ending in "/" leaves an empty name, and the file name is then the hash prefix
        // alone.
        return new File(getDirectory(), name.length() > 0 ? prefix + "_" + name : prefix).getPath();
    }

    public synchronized boolean isLoaded(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Getters go through find and never create an item, unlike the setters.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = find(key);
        return item != null && item.cached;
    }

    /**
     * @return the item, or CacheItem.empty() when the key is not loaded
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = find(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized String getPath(String key) {
        final CacheItem item = find(key);
        // Callers get "" rather than null when the key is unknown or has no path yet.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized String getKey(String key) {
        final CacheItem item = find(key);
        return item != null ? item.filename : "";
    }

    /**
     * Setters go through obtain, so setting anything on an unknown, non-empty key adds that key
     * and may evict the oldest item.
     */
    public synchronized void setPath(String key, String path) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.path = path;
        }
    }

    /**
     * The listener is called after the lock is released, so listener code never runs while holding
     * this map's lock; the field is read once into a local so the check and the call see the same
     * listener.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed = false;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // Setting the status an item already has, or a null status, changes nothing and sends
            // no event.
            if (item != null && status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        final StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setSize(String key, int size) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.size = size;
        }
    }

    /**
     * Size and status are set in two steps, each taking the lock on its own.
     */
    public void setState(String key, int length, CacheItem.CacheStatus status) {
        setSize(key, length);
        setStatus(key, status);
    }

    /**
     * Sets the stored play position of a loaded item; other keys are ignored.
     */
    public synchronized void setPosition(String key, int position) {
        // Uses find, not obtain, so a position is never stored for a key that is not already
        // there.
        final CacheItem item = find(key);
        if (item != null) {
            item.position = position;
        }
    }

    /**
     * Takes the other map's items. For a key in both, the other's item wins unless only this
     * one's file is cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or this map itself is ignored.
        if (other == null || other == this) {
            return;
        }
        final List<CacheItem> others;
        // The other map's items are copied under its own lock and then applied under this one, so
        // the two locks are never held at once.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem theirs : others) {
                final CacheItem mine = items.get(theirs.filename);
                // Example: if mine is cached and theirs is not, mine stays; if both are cached or
                // neither is, theirs replaces mine; a key only they have is added.
                if (mine == null || !mine.cached || theirs.cached) {
                    // Removing before putting moves the key to the newest end; a plain put on an
                    // existing key would keep its old place in the order.
                    items.remove(theirs.filename);
                    items.put(theirs.filename, theirs);
                }
            }
            // Trim gets no key to keep here, so any of the oldest items may go, including ones
            // just merged.
            trim(null);
        }
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        // Null or empty keys are refused, so every setter ignores them.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is passed as keep so it survives its own insertion. Example: bufferSize
            // 2 holding A and B; adding C makes 3 items, trim removes A and stops at 2.
            trim(key);
        }
        return item;
    }

    /* drops the oldest items beyond bufferSize, never the one just added */
    private void trim(String keep) {
        final Iterator<CacheItem> it = items.values().iterator();
        // The loop ends as soon as the size is back within bufferSize, or once every item has been
        // visited.
        while (bufferSize > 0 && items.size() > bufferSize && it.hasNext()) {
            final CacheItem oldest = it.next();
            if (!oldest.filename.equals(keep)) {
                it.remove();
                removeFile(oldest.filename, oldest.path);
            }
        }
    }

    /**
     * Deletion runs in a FileDeleter task, and missing or empty paths are skipped with no
     * callback; the callback reads removalListener only when it fires, so a listener set after
     * eviction still hears of it.
     */
    private void removeFile(final String key, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean done) {
                    final RemovalListener listener = removalListener;
                    if (listener != null) {
                        listener.onRemoved(key, path, done);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Serializing under the lock keeps other threads from changing items while it is written.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Writes this map to the file through a temporary file, so a failed write keeps the old one.
     */
    void write(File file) throws IOException {
        // The data goes first into a ".tmp" file beside the target, and only a completed write is
        // renamed over it.
        final File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeObject(this);
        }
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked explicitly.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException("Not an audio cache: " + file, ex);
        }
    }
}
