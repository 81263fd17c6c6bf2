package com.torvalin.Terdiamsepinaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ACTION = "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.";
    private static final String EXTRA = "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.";
    private static final String FILE = "Audio583242_playlist.json";
    private static final long DAY = 86400000L;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(ACTION + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist build(int tracks) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio583242/playlist_0";
        builder.source = Playlist.Builder.Source.RESOURCES;
        final String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = (i == 0 ? "t0.wav" : "http://localhost/t" + i);
        }
        builder.addTracks(files, files, null, new String[] { "asset", "remote", "live" });
        return builder.build();
    }

    private Intent handle(String action, long maxAge) {
        final Intent i = new Intent(ACTION + "action." + action);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio583242_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio583242_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio583242_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio583242_track_types);
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        broadcasts.clear();
        Robolectric.buildIntentService(Audio583242_PlaylistManager.class, i).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    private void setSavedAt(long savedAt) throws Exception {
        final File f = new File(app.getFilesDir(), FILE);
        final String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + savedAt)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandSavesThenLoadFollowsTheAgeRule() throws Exception {
        final Playlist seed = build(0);
        Audio583242_PlaylistManager.setCurrentPlaylist(seed);
        assertTrue(handle("EXPAND", 0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        final Playlist expanded = Audio583242_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(expanded.isSamePlaylist(seed));
        assertEquals("Audio583242", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        app.getAssets().open(expanded.folder + "/" + expanded.getItemUri(0)).close();

        assertTrue(handle("LOAD", DAY).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(expanded.items, Audio583242_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(PlaylistStatus.FRESH, Audio583242_PlaylistManager.readStatus(app));

        setSavedAt(System.currentTimeMillis() - 2 * DAY);
        Intent result = handle("LOAD", DAY);
        assertTrue(result.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
        assertTrue(handle("LOAD", 0).getAction().endsWith("PLAYLIST_LOADED"));
        setSavedAt(System.currentTimeMillis() + DAY);
        assertEquals("STALE", handle("LOAD", DAY).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileAndCancel() throws Exception {
        assertEquals("NOT_FOUND", handle("LOAD", DAY).getStringExtra(EXTRA + "STATUS"));
        try {
            new Playlist.Serializer().load(app, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // absent file
        }
        final Audio583242_PlaylistManager manager =
                Robolectric.buildIntentService(Audio583242_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        final Intent load = new Intent(ACTION + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        broadcasts.clear();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        final Playlist.Expander expander = new Playlist.Expander("id", "Audio583242/playlist_0");
        expander.cancel();
        assertTrue(expander.expand(new String[] { "a" }, null, null, null).isCancelled());
    }

    @Test
    public void jsonRoundTripAndUnknownModeNames() throws Exception {
        final Playlist p = build(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.shuffle();
        p.items.get(0).artist = "Band";
        new Playlist.Serializer(p).save(app, FILE);
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, FILE);
        Playlist q = new Playlist(loader, app);
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(q.isSamePlaylist(p));
        assertTrue(q.getItem(2).type.isLiveStream());
        assertTrue(q.getItem(1).isCacheable() && !q.getItem(2).isCacheable() && q.getItem(0).isAsset());

        final File f = new File(app.getFilesDir(), FILE);
        final String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), json.replace("ALL_TRACKS", "EVERY").replace("\"SHUFFLE\"", "\"RANDOM\"")
                .getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.Serializer();
        loader.load(app, FILE);
        q = new Playlist(loader, app);
        assertEquals(Playlist.RepeatMode.OFF, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, q.shuffleMode);
    }

    private String advance(Playlist p, Playlist.AdvanceReason reason, int steps) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            s.append(p.next(reason)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        final Playlist p = build(3);
        p.setCurrentIndex(0);
        assertEquals("1 2 -1", advance(p, Playlist.AdvanceReason.AUTOMATIC, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("0 1 2", advance(p, Playlist.AdvanceReason.AUTOMATIC, 3));
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("1 1", advance(p, Playlist.AdvanceReason.AUTOMATIC, 2));
        assertEquals("2 2", advance(p, Playlist.AdvanceReason.MANUAL, 2));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        assertEquals(2, (int) p.shuffleOrder.get(0));
        assertEquals(p.shuffleOrder.get(1) + " " + p.shuffleOrder.get(2) + " -1",
                advance(p, Playlist.AdvanceReason.MANUAL, 3));
    }

    @Test
    public void expandableOnlyOnline() {
        assertTrue(Playlist.isExpandable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(Playlist.isExpandable(app));
        assertNotNull(AudioItem.empty());
    }
}
