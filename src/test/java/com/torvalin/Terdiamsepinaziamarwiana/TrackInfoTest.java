/*
 * Robolectric tests of the track info dialog, opened from context menu item 6, and of
 * StreamInfo.parse. open serves a live stream and a remote file from a local server whose handler
 * the gate latch can hold. While a fetch is held, tests can see the progress dialog, cancel it or
 * recreate the activity. The live stream's dialog text comes from the statistics line the server
 * returns, and shrinks to the title once the server is gone.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STATS = " Track info | Radio\n\nArtist, Song | Stream | Stream is online\n"
            + "Listeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps | OK";
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * A count of 0 lets every request through, and a test sets 1 to hold them. It is volatile
     * because the server thread reads it while the test thread replaces it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void tearDown() {
        // Releases any held request before the server is stopped.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen on a saved playlist: row 0 a live stream, row 1 a remote file, on a local server. */
    private void open() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                gate.await(8, TimeUnit.SECONDS); // longer than AppHost.drain waits for a background task
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // like a v1 server: only a browser gets the page, anyone else the stream
            final String agent = ex.getRequestHeaders().getFirst("User-Agent");
            // Only a request for /7.html whose User-Agent holds Mozilla gets the statistics line,
            // so getting the STATS text also needs the app to send such a header.
            final byte[] body = (ex.getRequestURI().getPath().equals("/7.html") && agent != null
                    && agent.contains("Mozilla") ? "<html><body>3,1,5,32,2,128,Artist, Song</body></html>"
                    : "RIFF").getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        final String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
        // Row 0 is the server root as a live stream titled Radio; row 1 is tone.wav as a remote
        // file with a description.
        Files.write(new File(host.app.getFilesDir(), "Audio583242_playlist.json").toPath(),
                ("{\"savedAt\":" + System.currentTimeMillis() + ",\"items\":["
                        + "{\"uri\":\"" + url + "\",\"type\":\"live\",\"title\":\"Radio\"},"
                        + "{\"uri\":\"" + url + "tone.wav\",\"type\":\"remote\",\"title\":\"Remote\","
                        + "\"description\":\"A file\"}]}").getBytes(UTF_8));
        host.open(null);
    }

    private String info(int row) {
        host.context(row, 6);
        // Drains up to ten times while the progress text shows, so a slow fetch can finish but a
        // stuck one fails the comparison.
        for (int i = 0; i < 10 && dialog().contains("Getting track info"); i++) {
            host.drain(); // a slow fetch
        }
        return dialog();
    }

    private String dialog() {
        final Dialog d = ShadowDialog.getLatestDialog();
        // No dialog, or a dismissed one, reads as an empty string.
        return d != null && d.isShowing() ? AppHost.texts(d.getWindow().getDecorView()) : "";
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() {
        host.open(null);
        assertEquals(" Track info | Low Tone | Description | A 330 Hz tone, 2.5 seconds long. | OK", info(0));
    }

    @Test
    public void liveStreamShowsSongAndStatisticsWhileServerIsUp() throws IOException {
        open();
        assertEquals(STATS, info(0));
        StartApp.dialog(host, "positive");
        server.stop(0);
        assertEquals(" Track info | Radio | OK", info(0));
    }

    @Test
    public void remoteFileShowsItsItem() throws IOException {
        open();
        assertEquals(" Track info | Remote | Description | A file | OK", info(1));
    }

    @Test
    public void cancelledProgressShowsNoInfo() throws IOException {
        open();
        // Holding the request keeps the progress dialog up. Cancelling it and then releasing the
        // request must leave no dialog.
        gate = new CountDownLatch(1);
        host.context(0, 6);
        assertTrue(dialog().contains("Getting track info"));
        StartApp.dialog(host, "cancel");
        gate.countDown();
        host.drain();
        assertEquals("", dialog());
    }

    @Test
    public void recreateShowsTheSameInfoWithoutFetching() throws IOException {
        open();
        assertEquals(STATS, info(0));
        server.stop(0);
        // The server is already stopped, so the same statistics after recreate can only come from
        // state kept across it.
        host.recreate();
        assertEquals(STATS, dialog());
    }

    @Test
    public void rotationWhileABundledTracksInfoLoadsShowsItAfterwards() {
        host.open(null);
        host.choose(0, 6); // info, rotated before its fetch ends
        assertTrue(dialog().contains("Getting track info"));
        host.recreate();
        assertEquals(" Track info | Low Tone | Description | A 330 Hz tone, 2.5 seconds long. | OK", dialog());
    }

    @Test
    public void parses7HtmlLines() throws IOException {
        // The song title keeps its commas, &amp; decodes to &, and the tags and trailing newline
        // are stripped.
        final StreamInfo info = StreamInfo.parse("<html><body> 3,1,5,32,2,128,A, B &amp; C\n</body></html>");
        assertEquals("3 1 5 32 2 128 A, B & C", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getSongTitle());
        // Six numbers with no seventh field give an empty song title.
        assertEquals("", StreamInfo.parse("0,0,0,8,0,64").getSongTitle());
        // Empty input, too few fields, a non-numeric field and a page with no numbers each raise
        // IOException.
        for (String bad : new String[] { "", "3,1,5,32,2", "3,1,x,32,2,128,Song", "<html>Not found</html>" }) {
            try {
                StreamInfo.parse(bad);
                fail(bad);
            } catch (IOException expected) {
                // not a 7.html line
            }
        }
    }
}
