/*
 * Robolectric tests of playback through the UI. Each test opens the app through AppHost on its
 * three-row playlist of Low, Middle and High Tone. It then drives taps, button clicks, menu items
 * and context entries, and advances the clock. Results are checked in AudioService's state and in
 * the rendered text via host.shows. In that text a row shows "*" while its track plays and ">"
 * once playback has stopped.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The next started activity must be a plain-text ACTION_SEND; its text is returned.
     */
    private String shared() {
        final Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Changes the adapter's item in place instead of rebuilding the playlist.
     */
    private void remote(int row, String uri) {
        final AudioItem item = ((AudioListAdapter) ((RecyclerView) host.view("recycler")).getAdapter()).getItem(row);
        item.uri = uri;
        item.type = AudioItem.Type.REMOTE;
    }

    @Test
    public void tapPlaysTheRowAndTheTimeFollows() {
        host.open(null);
        host.tap(1);
        host.shows("row 1 * Middle Tone", "track_title:  Middle Tone", " pause(");
        host.advance(1200);
        assertTrue(service().isPlaying());
        // 1200 ms into a 2500 ms track truncates to 0:01 of 0:02, and the seek bar's maximum is
        // the duration in ms.
        host.shows("time:  0:01 / 0:02  seekbar 1", "/2500");
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.open(null);
        host.tap(0);
        host.advance(300);
        host.click("pause");
        final int paused = service().getCurrentPosition();
        assertTrue(service().isPaused());
        host.advance(500);
        // After 500 ms paused, the time label is hidden and the button has switched to play.
        host.shows(" play(", "(hidden)");
        assertEquals(paused, service().getCurrentPosition());
        host.click("play");
        assertFalse(host.shows(" pause(").contains("hidden"));
        host.advance(300);
        assertTrue(service().getCurrentPosition() >= paused + 300);
    }

    @Test
    public void menuAndContextStopClearTheTitle() {
        host.open(null);
        host.tap(1);
        host.menu("stop");
        assertTrue(service().isStopped());
        host.shows("row 1 > Middle Tone", "track_title:  \n", " play(");
        host.tap(1);
        host.context(1, 17);
        assertTrue(service().isStopped());
        host.shows("track_title:  \n");
    }

    @Test
    public void contextPauseAndPlayActOnTheCurrentTrack() {
        host.open(null);
        host.context(0, 14);
        host.advance(200);
        // (?s) lets .* cross line breaks, so this fails if any of entries 15, 16 or 17 appears
        // anywhere in row 1's menu.
        assertFalse(host.contextEntries(1).matches("(?s).*\\b1[567]:.*"));
        host.context(0, 16);
        assertTrue(service().isPaused());
        assertTrue(host.contextEntries(0).contains("15:"));
        host.context(0, 15);
        assertTrue(service().isPlaying());
        host.shows("row 0 * Low Tone");
    }

    @Test
    public void nextAndPreviousChangeTrackAndTheRepeatModeDecidesAtTheEnd() {
        host.open(null);
        host.tap(1);
        host.click("next");
        host.shows("row 2 * High Tone", "track_title:  High Tone");
        host.click("prev");
        host.shows("row 1 * Middle Tone");
        host.click("next");
        host.click("next");
        // With repeat off, next on the last track stops playback and leaves row 2 current.
        assertTrue(service().isStopped());
        host.shows("row 2 > High Tone");
        host.click("prev");
        host.shows("row 1 > Middle Tone");
        host.menu("repeat_mode_all");
        host.tap(2);
        host.click("next");
        host.shows("row 0 * Low Tone");
        host.click("prev");
        host.shows("row 2 * High Tone");
        host.menu("repeat_mode_single");
        host.click("next");
        assertTrue(service().isPlaying());
        host.shows("row 2 * High Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.open(null);
        host.tap(0);
        host.advance(200);
        host.seek(2200);
        // Allows 100 ms of tolerance on the position.
        assertEquals(2200, service().getCurrentPosition(), 100);
        // 2200 ms truncates to 0:02, the same label as the 2500 ms duration.
        host.shows("time:  0:02 / 0:02");
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        host.open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        host.shows("row 2 * High Tone", "track_title:  High Tone");
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        host.open(null);
        host.menu("share");
        assertEquals("Listening to Audio", shared());
        host.context(0, 4);
        assertEquals("Listening to Low Tone", shared());
        host.tap(1);
        host.menu("share");
        assertEquals("Listening to Middle Tone", shared());
    }

    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        host.open(null);
        for (String mode : new String[] { "off", "all", "single" }) {
            host.menu("repeat_mode_" + mode);
            host.tap(2);
            host.advance(200);
            // Seeking to 2400 of 2500 ms means the next 200 ms reach the end of the track.
            host.seek(2400);
            host.advance(200);
            // Off stops on row 2, all wraps to row 0, and single replays row 2.
            host.shows(mode.equals("off") ? "row 2 > High" : mode.equals("all") ? "row 0 * Low" : "row 2 * High");
            assertEquals(mode.equals("off"), service().isStopped());
        }
    }

    @Test
    public void playWithNoSelectionFollowsTheShuffleOrder() {
        host.open(null);
        host.menu("shuffle_mode_on");
        // Fixes the shuffle order so the sequence can be asserted.
        service().getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        host.click("play");
        host.shows("row 2 * High Tone");
        host.click("next");
        host.shows("row 0 * Low Tone");
        host.click("next");
        host.shows("row 1 * Middle Tone");
        host.click("next");
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        host.open(null);
        host.tap(1);
        host.advance(300);
        host.menu("refresh");
        host.shows("row 1 * Middle Tone");
        host.click("next");
        host.shows("row 2 * High Tone");
    }

    @Test
    public void aPickWithShuffleOnPlaysTheRestAfterIt() {
        host.open(null);
        host.menu("shuffle_mode_on");
        service().getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // With the order 2,0,1, tapping row 0 makes next play the rest in order without it: 2,
        // then 1, then stop.
        host.tap(0);
        host.click("next");
        host.shows("row 2 * High Tone");
        host.click("next");
        host.shows("row 1 * Middle Tone");
        host.click("next");
        assertTrue(service().isStopped());
    }

    @Test
    public void aTapOnAnotherRowOfTheSameFilePlaysThatRow() {
        host.open(null);
        ((AudioListAdapter) ((RecyclerView) host.view("recycler")).getAdapter()).getItem(2).uri = "tone_low.wav";
        host.tap(2);
        host.advance(300);
        host.tap(0);
        host.shows("row 0 * Low Tone", "track_title:  Low Tone");
    }

    @Test
    public void remoteTracksStreamAndAFailureIsShownAsTheTitle() throws IOException {
        // The path is relative to the working directory of the test run.
        final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/Audio583242/tone_mid.wav"));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
            if (found) {
                exchange.getResponseBody().write(wav);
            }
            exchange.close();
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort();
            host.open(null);
            remote(0, url + "/tone.wav");
            remote(1, url + "/gone.wav");
            host.tap(0);
            host.advance(200);
            assertTrue(service().isPlaying() && service().isStreaming());
            // The 2500 ms duration comes from the streamed file.
            assertEquals(2500, service().getDuration());
            host.menu("share");
            // For a remote track, the share text adds the track's URL.
            assertEquals("Listening to Low Tone " + url + "/tone.wav", shared());
            host.tap(1);
            assertTrue(service().isStopped());
            // gone.wav gets a 404, and the failure replaces the title.
            host.shows("track_title:  Unable to play Middle Tone");
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
