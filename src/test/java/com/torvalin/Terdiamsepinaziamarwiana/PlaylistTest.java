/*
 * Robolectric tests for the playlist of Audio583242: how the screen picks between a saved JSON
 * file and expanding the list, how Audio583242_PlaylistManager reports each outcome through
 * readStatus, and how Playlist stores, reloads and steps through tracks. Screen tests go through
 * AppHost, opening and closing the activity and matching fragments of its rendered text. The lower
 * tests drive the manager's onHandleIntent and the Playlist classes directly. A file exists only
 * where write or a save puts one, since Robolectric gives each test a fresh application.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory; write, saved and the manager's load
     * intent all point at it.
     */
    private static final String FILE = "Audio583242_playlist.json";
    /**
     * Action prefix for intents the manager takes, used here to build the CANCEL action.
     */
    private static final String MANAGER = AppHost.PREFIX + "Audio583242.PlaylistManager.action.";
    /**
     * One day in milliseconds, the unit for both the savedAt offsets and MAX_AGE_MILLISECS.
     */
    private static final long DAY = 86400000L;
    private final AppHost host = new AppHost();

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /** A saved one-track playlist, as an earlier run would have left it. */
    private void write(long savedAt, String title) throws IOException {
        // savedAt is epoch milliseconds and the name ties the file to playlist_0. The single
        // item's title lets a test tell this saved row from the expanded Low Tone row.
        Files.write(file().toPath(), ("{\"savedAt\":" + savedAt + ",\"name\":\"Audio583242/playlist_0\",\"items\":"
                + "[{\"uri\":\"tone_low.wav\",\"title\":\"" + title + "\"}]}").getBytes(UTF_8));
    }

    private String saved() throws IOException {
        return new String(Files.readAllBytes(file().toPath()), UTF_8);
    }

    private PlaylistStatus status() {
        return Audio583242_PlaylistManager.readStatus(host.app);
    }

    /**
     * Closes and opens the activity again, so the test sees only what outlived the first activity.
     */
    private void reopen() {
        host.close();
        host.open(null);
    }

    @Test
    public void openOnlineExpandsAndSavesThenLoadsFreshAndExpandsStale() throws IOException {
        // With no saved file, the online screen expands the list at once, keeps the Refresh item
        // and saves the result, which readStatus reports as SAVED.
        host.open(null);
        host.shows("row 0   Low Tone", "row 2   High Tone", "[Refresh]");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(saved().contains("High Tone"));
        host.close();
        // A file saved just now is fresh, so reopening loads it instead of expanding: only row 0
        // with its title and no row 1.
        write(System.currentTimeMillis(), "Saved Tone");
        host.open(null);
        assertFalse(host.shows("row 0   Saved Tone").contains("row 1"));
        host.close();
        // Two days old is past the age limit, so the screen expands again and shows Low Tone
        // through High Tone instead of the saved title.
        write(System.currentTimeMillis() - 2 * DAY, "Saved Tone");
        host.open(null);
        host.shows("row 0   Low Tone", "row 2   High Tone");
    }

    @Test
    public void openOfflineBuildsTheListAtOnce() {
        // Offline, the list is built without a Refresh item, and status stays UNKNOWN because
        // nothing was loaded or saved.
        StartApp.network(host, false);
        host.open(null);
        assertFalse(host.shows("row 0   Low Tone", "row 2   High Tone").contains("Refresh"));
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }

    @Test
    public void refreshShowsProgressThenReplacesListAndFile() throws IOException {
        write(System.currentTimeMillis(), "Saved Tone");
        host.open(null);
        host.shows("row 0   Saved Tone");
        // The Refresh item's action view stays expanded while the refresh runs and collapses once
        // drain lets the background work finish. The new list then replaces both the rows and the
        // saved file.
        shadowOf(host.activity()).clickMenuItem(host.id("refresh"));
        final android.view.MenuItem refresh = shadowOf(host.activity()).getOptionsMenu().findItem(host.id("refresh"));
        assertTrue(refresh.isActionViewExpanded());
        host.drain();
        assertFalse(refresh.isActionViewExpanded());
        host.shows("row 0   Low Tone", "row 2   High Tone");
        assertTrue(saved().contains("High Tone"));
    }

    @Test
    public void cancelStopsTheQueuedExpansionAndLoad() throws IOException {
        write(System.currentTimeMillis(), "Saved Tone");
        host.open(null);
        // CANCEL goes straight to onStartCommand before Refresh is chosen, so the refresh it
        // queues ends as CANCELLED_EXPANDING and the saved rows stay.
        host.service(Audio583242_PlaylistManager.class).onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
        host.menu("refresh");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        host.shows("row 0   Saved Tone");
        // A load started after the cancel also stops and is reported as CANCELLED_LOADING, so the
        // cancel still applies to later work.
        host.app.startService(Audio583242_PlaylistManager.createLoadIntent(host.app, FILE));
        host.drain();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void aTrackAskedForBeforeTheListIsExpandedPlaysFromIt() {
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio583242/playlist_0";
        builder.className = Audio583242.class.getName();
        // Starts AudioService on track 1 of playlist_0 before any screen exists, passing a
        // PendingIntent that loads the file. Once the screen builds the list, the * marker shows
        // the service's current track.
        host.service(AudioService.class).onStartCommand(new Intent(AppHost.PREFIX + "audio.action.PLAY")
                .putExtra(AppHost.PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(AppHost.PREFIX + "extra.PLAYLIST_ID", builder.build().id)
                .putExtra(AppHost.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                        Audio583242_PlaylistManager.createLoadIntent(host.app, FILE), 0)), 0, 1);
        host.open(null); // no saved list: it is expanded
        host.shows("row 1 * Middle Tone");
    }

    @Test
    public void shuffleAndRepeatChangeIndicatorsServiceAndSurviveReopen() {
        host.open(null);
        // Colour #ffffffff marks an active indicator and #b3ffffff an inactive one. Shuffling
        // gives the service a shuffleOrder that is a permutation of the three rows.
        host.click("indicator_shuffle");
        host.shows("toast: Shuffle is on", "indicator_shuffle(ic_shuffle_black_24dp #ffffffff)", "[On (checked)]");
        final Playlist service = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(service.shuffleOrder));
        // Repeat cycles off, current track, all tracks, then off again; each click has its own
        // toast and icon.
        host.click("indicator_repeat");
        host.shows("toast: Repeating current song", "indicator_repeat(ic_repeat_one_black_24dp");
        host.click("indicator_repeat");
        host.shows("toast: Repeating all songs", "[All tracks (checked)]");
        host.click("indicator_repeat");
        host.shows("toast: Repeat is off", "indicator_repeat(ic_repeat_black_24dp #b3ffffff)");
        // The menu choices change the same service Playlist read above. Reopening shows they were
        // kept, with Off and Current track checked.
        host.menu("repeat_mode_single");
        host.menu("shuffle_mode_off");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.repeatMode);
        reopen();
        host.shows("[Off (checked)] [On]]", "[Current track (checked)]", "indicator_shuffle(ic_shuffle_black_24dp #b3ffffff)",
                "indicator_repeat(ic_repeat_one_black_24dp");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void previousAndNextWhileStoppedMoveTheSelectedRow() {
        host.open(null);
        host.click("next");
        // The > marks the selected row while nothing plays. Next from no selection picks row 0,
        // and prev steps back.
        host.shows("row 0 > Low Tone");
        host.click("next");
        host.shows("row 0   Low Tone", "row 1 > Middle Tone");
        host.click("prev");
        host.shows("row 0 > Low Tone", "row 1   Middle Tone");
    }

    /**
     * A savedAt of 0 writes no file, so it gives NOT_FOUND only on the first call of a test; later
     * calls overwrite the one file. MAX_AGE_MILLISECS sets the limit the load checks against.
     */
    private PlaylistStatus load(long savedAt, long maxAge) throws IOException {
        if (savedAt != 0) {
            write(savedAt, "T");
        }
        final Intent load = Audio583242_PlaylistManager.createLoadIntent(host.app, FILE);
        host.service(Audio583242_PlaylistManager.class).onHandleIntent(
                load.putExtra(AppHost.PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        return status();
    }

    @Test
    public void loadAgeRule() throws IOException {
        final long now = System.currentTimeMillis();
        // With a one-day limit, half a day old is FRESH and a day and a minute old is STALE. A
        // savedAt a minute in the future is STALE too, so a time ahead of now does not count as
        // fresh.
        assertEquals(PlaylistStatus.NOT_FOUND, load(0, DAY));
        assertEquals(PlaylistStatus.FRESH, load(now - DAY / 2, DAY));
        assertEquals(PlaylistStatus.STALE, load(now - DAY - 60000, DAY));
        assertEquals(PlaylistStatus.STALE, load(now + 60000, DAY));
        // A limit of 0 turns the age check off: even thirty days old loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, load(now - 30 * DAY, 0));
    }

    /**
     * Loads the file into a Serializer and builds a Playlist from it.
     */
    private Playlist reload() throws IOException {
        final Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.load(host.app, FILE);
        return new Playlist(serializer, host.app);
    }

    @Test
    public void jsonRoundTripAndUnknownModeNames() throws IOException {
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio583242/playlist_0";
        builder.source = Playlist.Builder.Source.RESOURCES;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final String[] uris = { "tone_low.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live" };
        // The same strings serve as uris, titles and descriptions. The types asset, remote and
        // live decide isAsset, isCacheable and isLiveStream after reload.
        final Playlist p = builder.addTracks(uris, uris, uris, new String[] { "asset", "remote", "live" }).build();
        p.setCurrentIndex(1);
        p.items.get(0).artist = "Band";
        new Playlist.Serializer(p).save(host.app, FILE);
        Playlist q = reload();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // folder here equals the part of name before the slash.
        assertEquals("Audio583242", q.folder);
        assertTrue(q.getItem(0).isAsset() && q.getItem(1).isCacheable() && q.getItem(2).type.isLiveStream());
        assertFalse(q.getItem(2).isCacheable());
        // isSamePlaylist must still hold after the items are cleared, so it does not compare the
        // tracks.
        q.items.clear();
        assertTrue(q.isSamePlaylist(p));

        // Replacing the quoted "SHUFFLE" rather than the bare word changes only that JSON value.
        // The unknown names then read back as OFF and SEQUENTIAL, while the items still load.
        Files.write(file().toPath(), saved().replace("ALL_TRACKS", "EVERY").replace("\"SHUFFLE\"", "\"RANDOM\"")
                .getBytes(UTF_8));
        q = reload();
        assertEquals(Playlist.RepeatMode.OFF, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, q.shuffleMode);
        assertEquals(p.items, q.items);
    }

    private String advance(Playlist p, Playlist.AdvanceReason reason, int steps) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // next returns the new index, or -1 when there is nowhere to go; the indices are
            // joined with spaces.
            s.append(p.next(reason)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void advanceFollowsShuffleOrderAndEachRepeatMode() {
        final Playlist p = new Playlist.Builder(host.app)
                .addTracks(new String[] { "a", "b", "c" }, null, null, null).build();
        // With repeat off, a new list steps 0, 1, 2 and then -1, and the failed step leaves the
        // index at 2.
        assertEquals("0 1 2 -1", advance(p, Playlist.AdvanceReason.AUTOMATIC, 4));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // previous at row 0 stays at 0 with repeat off. With ALL_TRACKS it wraps to the last row,
        // 2, and next then wraps from 2 to 0.
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals("0 1", advance(p, Playlist.AdvanceReason.AUTOMATIC, 2));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats row 1 on automatic advance. A manual next still moves on, to 2, and
        // then gives 2 again.
        assertEquals("1 1", advance(p, Playlist.AdvanceReason.AUTOMATIC, 2));
        assertEquals("2 2", advance(p, Playlist.AdvanceReason.MANUAL, 2));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle puts the current row, 2, first in shuffleOrder. Manual next then walks the other
        // two entries and returns -1, and previous steps back inside the shuffled order.
        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        assertEquals(2, (int) p.shuffleOrder.get(0));
        assertEquals(p.shuffleOrder.get(1) + " " + p.shuffleOrder.get(2) + " -1",
                advance(p, Playlist.AdvanceReason.MANUAL, 3));
        assertEquals((int) p.shuffleOrder.get(1), p.previous());
    }
}
