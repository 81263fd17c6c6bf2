/*
 * Holds a playlist's tracks and the position playback has reached, and works out which track comes
 * next or before under the shuffle and repeat modes. Builder makes a list from the track resource
 * arrays at once. Expander does the same on a worker thread and can be cancelled. Serializer
 * writes a list to a JSON file and reads it back. Each hands its result over as a new Playlist,
 * and the public constructor copies the one a Serializer loaded. Play order goes through
 * positionOf and indexAt, which map positions in play order to indexes into items, via
 * shuffleOrder when shuffling.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its play position, shuffle order and modes. The activity and
 * AudioService share instances, and use them on the main thread.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC lists go on to the next track when one ends. */
    public enum Type { AUTOMATIC }

    /** MANUAL: the user asked (next button); AUTOMATIC: the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * One generator shared by every playlist, so each shuffle() continues the same random sequence
     * instead of seeding a new one.
     */
    private static final Random random = new Random();

    /** Identity of the list: the class name and the name, as Builder makes it. */
    public String id;
    public String name;
    public String className;
    /** Asset folder: asset items are opened as folder + "/" + uri. */
    public String folder;
    public Builder.Source source;
    public Type type = Type.AUTOMATIC;
    /**
     * currentIndex and shuffleOrder hold indexes into this list, so replacing or reordering it
     * leaves them pointing at other tracks; size() treats a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 that gives the play order in SHUFFLE mode; null or a wrong
     * length makes isShuffled() draw a new one.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither saved by Serializer nor copied by the loading constructor, so a loaded list starts
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String artwork;
    public String author;
    public String description;
    public String genre;

    /**
     * Index into items, or -1 for none. It can outlive a shrinking items list, so readers go
     * through getCurrentIndex() or getItem(), which treat an out-of-range value as no track.
     */
    private int currentIndex = -1;

    /**
     * Package-private: Builder, Expander and Serializer fill the public fields directly.
     */
    Playlist() {
    }

    /**
     * Makes the playlist a serializer has loaded.
     */
    public Playlist(Serializer serializer, Context context) {
        // When nothing was loaded, every field keeps its default: no id, an empty list and no
        // current track. Lists are copied so the two playlists change independently, though they
        // share the AudioItem objects.
        final Playlist p = serializer.playlist;
        if (p != null) {
            id = p.id;
            name = p.name;
            className = p.className;
            folder = p.folder;
            source = p.source;
            type = p.type;
            items = new ArrayList<>(p.items);
            shuffleOrder = (p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null);
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            artwork = p.artwork;
            author = p.author;
            description = p.description;
            genre = p.genre;
            // Copied raw rather than through setCurrentIndex, so the loaded shuffle order is kept
            // as it stands.
            currentIndex = p.currentIndex;
        }
    }

    /**
     * Playlists are shared with AudioService without locks, so they are only touched on the main
     * thread.
     */
    public static void checkState() {
        // A worker thread without a looper gets null from myLooper() and fails this test too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are used on the main thread only");
        }
    }

    /**
     * The list is expanded (and refreshed) while the device is online; offline it is built from
     * the resources at once.
     */
    public static boolean isExpandable(Context context) {
        // Asks the system directly, so unlike NetworkUtil it works without init(); a missing
        // service counts as offline.
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        final AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current track's index, or -1 when there is none
     */
    public int getCurrentIndex() {
        // With 3 items a stored 5 reads as -1, so callers never index past the end.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Sets the current track; an index off the list clears it (-1).
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
        moveCurrentFirst(); // a picked track too, so the rest of the list plays after it
    }

    /** Puts the current track, if any, first in the shuffle order. */
    private void moveCurrentFirst() {
        final int current = getCurrentIndex();
        // Integer.valueOf makes remove() look for the value, not the position: with order [2, 0,
        // 1] and current 1 it removes the trailing 1 and re-adds it first, giving [1, 2, 0]. An
        // index missing from the order leaves the order alone.
        if (current != -1 && shuffleOrder != null && shuffleOrder.remove(Integer.valueOf(current))) {
            shuffleOrder.add(0, current);
        }
    }

    public boolean isCurrentIndex(int i) {
        // -1 never counts as current, even when there is no current track.
        return i != -1 && getCurrentIndex() == i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new random play order into shuffleOrder. The current track, if any, comes first, so
     * the rest of the list plays after it.
     */
    public void shuffle() {
        final int n = size();
        final List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        // An empty list gives an empty order.
        Collections.shuffle(order, random);
        shuffleOrder = order;
        // Example: n = 3, current 1, drawn order [0, 1, 2] becomes [1, 0, 2], so next() plays 0
        // and then 2.
        moveCurrentFirst();
    }

    /**
     * Moves to the next track in play order (shuffled or not). On an AUTOMATIC advance ONE_TRACK
     * stays on the track. At the end ALL_TRACKS wraps to the first, ONE_TRACK
     * stays on the last and OFF stops.
     *
     * @return the new current index, or -1 when playback stops (the current index is kept)
     */
    public int next(AdvanceReason reason) {
        final int n = size();
        if (n == 0) {
            return -1;
        }
        // With no current track, the first track in play order starts whatever the reason and
        // repeat mode; in shuffle mode that is shuffleOrder.get(0).
        if (getCurrentIndex() == -1) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        // A track that ended under ONE_TRACK plays again; a MANUAL advance moves on even in
        // ONE_TRACK.
        if (reason != AdvanceReason.MANUAL) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return currentIndex;
            }
        }
        // Example, sequential with 3 items: current 1 gives position 2 and index 2; current 2
        // gives position 3, past the end.
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else if (repeatMode == RepeatMode.ONE_TRACK) {
                return currentIndex;
            } else {
                return -1;
            }
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order. Before the first, ALL_TRACKS wraps to the last;
     * otherwise the first track stays current.
     *
     * @return the new current index, or -1 for an empty list
     */
    public int previous() {
        final int n = size();
        if (n == 0) {
            return -1;
        }
        if (getCurrentIndex() == -1) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        // Example, shuffle order [2, 0, 1] with current 0: positionOf gives 1, so the position
        // becomes 0 and the new current track is 2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // ONE_TRACK and OFF behave alike here: the first track in play order stays current and
            // is returned, not -1.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return currentIndex;
            }
            position = n - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        // Checked on every mapping, so a change of shuffleMode takes effect at the next next() or
        // previous(). Once items are added or removed the order's length no longer matches, and a
        // fresh order is drawn with the current track moved first.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // indexOf scans the order, so each lookup takes time in proportion to the list size.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Same logical playlist: same id, name and class name, whatever the items.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two loads of the same list count as the same even when their items, modes or current
        // track differ.
        return other != null && eq(id, other.id) && eq(name, other.name)
                && eq(className, other.className);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static String makeId(String className, String name) {
        // Example: class "a.Main" and name "x/y" give "a.Main/x/y"; a null class name gives "x/y",
        // and a null name gives "a.Main/". Expander.build() reverses this by stripping "/" + name.
        return (className != null ? className + "/" : "") + (name != null ? name : "");
    }

    /** "Audio583242/playlist_0" keeps its assets in the folder "Audio583242". */
    static String folderOf(String name) {
        final int slash = (name != null ? name.lastIndexOf('/') : -1);
        // Cuts at the last slash: "a/b/c" gives "a/b". A name with no slash, or whose only slash
        // comes first as in "/c", gives null.
        return slash > 0 ? name.substring(0, slash) : null;
    }

    /**
     * Item i of the four resource arrays (files, titles, descriptions, types); a missing entry of
     * the last three counts as empty.
     */
    static AudioItem makeItem(String[] files, String[] titles, String[] descriptions,
                              String[] types, int i) {
        // Only the file name is trimmed; Type.parse gets the raw type entry together with the
        // trimmed uri.
        final String uri = files[i].trim();
        return new AudioItem(uri,
                entry(titles, i),
                entry(descriptions, i),
                AudioItem.Type.parse(entry(types, i), uri));
    }

    private static String entry(String[] values, int i) {
        // A null or shorter array gives null for the missing entries: with 3 files and 2 titles,
        // the third item gets a null title.
        return (values != null && i < values.length ? values[i] : null);
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String name;
        public Source source;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // The class of the Context passed in becomes part of the id, so the same name built
            // from different screens gives different playlists.
            className = context.getClass().getName();
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count, and a null files array adds nothing.
            final int n = (files != null ? files.length : 0);
            for (int i = 0; i < n; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            final Playlist p = new Playlist();
            p.id = makeId(className, name);
            p.name = name;
            p.className = className;
            p.source = source;
            // A name without a folder part still leaves folder null.
            p.folder = (source == Source.RESOURCES ? folderOf(name) : null);
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copied, so tracks added afterwards do not reach a playlist already built, and
            // build() can be called again.
            p.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Fills a playlist (known by id and name) from the track resource arrays on the manager's
     * worker thread; cancel() stops it from another thread.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * cancel() writes this from another thread while expand() runs. Every transition goes
         * through the synchronized moveTo or cancel, so RUNNING or DONE can never overwrite a
         * cancel.
         */
        public volatile State state = State.PENDING;
        /**
         * expand() does not touch these; build() copies whatever they hold.
         */
        public String artwork;
        public String author;
        public String description;
        public String genre;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Compare-and-set under the same lock as cancel(): the state moves only if it is still
         * from.
         */
        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second call, or a call after cancel(), returns without work, because only PENDING
            // may start.
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            final int n = (files != null ? files.length : 0);
            for (int i = 0; i < n; i++) {
                // Checked before each item, so a cancel stops the loop within one item. Items
                // already made stay in the list, but build() will not use them.
                if (isCancelled()) {
                    return this;
                }
                items.add(makeItem(files, titles, descriptions, types, i));
            }
            // Fails if cancel() came after the last check, which leaves CANCELLED, so build()
            // still returns null.
            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        /**
         * @return the expanded playlist, or null unless the expansion finished
         */
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            final Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            final String suffix = "/" + name;
            // Recovers the class name from an id made by makeId: id "a.Main/x/y" with name "x/y"
            // gives "a.Main". An id that does not end in "/" + name gives null.
            p.className = (id != null && name != null && id.endsWith(suffix)
                    ? id.substring(0, id.length() - suffix.length())
                    : null);
            p.source = Builder.Source.RESOURCES;
            p.folder = folderOf(name);
            // type, the modes and the current index keep their defaults: AUTOMATIC, SEQUENTIAL,
            // OFF and no track.
            p.items = new ArrayList<>(items);
            p.artwork = artwork;
            p.author = author;
            p.description = description;
            p.genre = genre;
            return p;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, and loads it back.
     */
    public static class Serializer {

        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so another thread can set CANCELLED while load() runs; load() checks it at each
         * stage.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long savedAt;

        /**
         * The list to save, or the list load() produced; the Playlist(Serializer, Context)
         * constructor copies it from here.
         */
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            final File file = new File(context.getFilesDir(), name);
            final File temp = new File(context.getFilesDir(), name + ".tmp");
            try {
                // Taken before writing and stored in the file, so a later load() reads back the
                // same savedAt.
                savedAt = System.currentTimeMillis();
                final byte[] data = toJson(playlist, savedAt).toString().getBytes(StandardCharsets.UTF_8);
                // Written to name + ".tmp" and renamed over the real file only when complete, so a
                // failed write leaves the previous file as it was.
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                // renameTo reports failure by returning false rather than throwing, hence the
                // explicit IOException.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                state = State.DONE;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // Removes a partial temp file, and after a failed rename the complete one too.
                temp.delete();
                // JSON errors are wrapped so callers handle a single exception type.
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }

        /**
         * @throws java.io.FileNotFoundException when no playlist was saved under the name
         */
        public void load(Context context, String name) throws IOException {
            // A cancel before the start leaves state CANCELLED and the previous playlist
            // untouched.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                final String text;
                try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[8192];
                    int count;
                    // Reading stops early on a cancel; the check below then drops the partial
                    // text.
                    while ((count = in.read(chunk)) != -1 && !isCancelled()) {
                        buffer.write(chunk, 0, count);
                    }
                    // Decoded only after all bytes are read, so a multi-byte character split
                    // across two 8192-byte chunks is not broken.
                    text = buffer.toString("UTF-8");
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                final Playlist p = fromJson(json);
                // fromJson returns null only on a cancel; state then stays CANCELLED, and playlist
                // and savedAt keep their old values.
                if (p != null) {
                    savedAt = json.optLong("savedAt", 0L);
                    playlist = p;
                    state = State.DONE;
                }
            } catch (JSONException | IOException e) {
                // A missing file arrives here as FileNotFoundException and sets FAILED. A cancel
                // takes precedence over the failure and keeps CANCELLED, but the exception is
                // still thrown.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            final JSONObject json = new JSONObject();
            // put() with a null value leaves the key out, so unset fields are missing from the
            // file; string() reads a missing key back as null.
            json.put("savedAt", savedAt);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("className", p.className);
            json.put("folder", p.folder);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("type", p.type != null ? p.type.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            // Saved through getCurrentIndex(), so a stale index is written as -1.
            json.put("currentIndex", p.getCurrentIndex());
            json.put("artwork", p.artwork);
            json.put("author", p.author);
            json.put("description", p.description);
            json.put("genre", p.genre);
            final JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                final AudioItem item = p.items.get(i);
                final JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                // The type is stored as its code and read back through AudioItem.Type.parse with
                // the uri.
                o.put("type", item.type.code);
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("description", item.description);
                items.put(o);
            }
            json.put("items", items);
            if (p.shuffleOrder != null) {
                // A list that was never shuffled has no order here, and one is drawn the first
                // time it is played shuffled.
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        /**
         * @return the playlist, or null when cancelled part way
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.className = string(json, "className");
            p.folder = string(json, "folder");
            // Unknown or missing names fall back: source to null, type to AUTOMATIC, shuffle to
            // SEQUENTIAL and repeat to OFF.
            p.source = enumOf(Builder.Source.class, string(json, "source"), null);
            p.type = enumOf(Type.class, string(json, "type"), Type.AUTOMATIC);
            p.shuffleMode = enumOf(ShuffleMode.class, string(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = enumOf(RepeatMode.class, string(json, "repeatMode"), RepeatMode.OFF);
            p.artwork = string(json, "artwork");
            p.author = string(json, "author");
            p.description = string(json, "description");
            p.genre = string(json, "genre");
            // The items key is required: a file without it throws JSONException, which load()
            // turns into an IOException.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Checked for each item, so a cancel during a long list returns quickly.
                if (isCancelled()) {
                    return null;
                }
                final JSONObject o = items.getJSONObject(i);
                final String uri = string(o, "uri");
                final AudioItem item = new AudioItem(uri, string(o, "title"), string(o, "description"),
                        AudioItem.Type.parse(string(o, "type"), uri));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            // Must come after the items loop, because the index is checked against size(). It also
            // runs while shuffleOrder is still null, so moveCurrentFirst() does not reorder the
            // saved order restored below. A saved 4 with 3 items gives -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            final JSONArray order = json.optJSONArray("shuffleOrder");
            // An order of the wrong length is ignored outright.
            if (order != null && order.length() == p.size()) {
                final List<Integer> list = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    final int index = order.getInt(i);
                    // Stops at the first out-of-range or repeated index: for 3 items, [0, 2, 2]
                    // stops at the second 2 with only 2 entries kept, so the order is dropped.
                    if (!p.isValidIndex(index) || list.contains(index)) {
                        break;
                    }
                    list.add(index);
                }
                // only a whole permutation of the items is kept; otherwise a new one is drawn
                if (list.size() == p.size()) {
                    p.shuffleOrder = list;
                }
            }
            return p;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null; without it, optString would
            // turn a JSON null into the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    // valueOf throws IllegalArgumentException for a name no constant has, and
                    // control falls through to the fallback.
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException unknown) {
                    // a name this version does not know
                }
            }
            return fallback;
        }
    }
}
