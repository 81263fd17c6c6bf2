/*
 * Robolectric tests of offline caching. Each test starts a local HTTP server that serves the same
 * WAV bytes for any path, answers 404 for paths containing "missing", and holds "slow" paths after
 * their first 1000 bytes until the gate opens. Tests open the app through AppHost with a playlist
 * whose row 0 is a bundled track and whose later rows are server URLs. They then drive context
 * entries and service intents, and wait with until. requests counts how many downloads actually
 * reached the server. Cache maps are registered through static methods and so outlive a test,
 * which is why tearDown unregisters every file name used.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import static com.torvalin.Terdiamsepinaziamarwiana.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Package prefix for the action and extra names used in intents and broadcasts.
     */
    private static final String X = "com.torvalin.Terdiamsepinaziamarwiana.";
    private final AppHost host = new AppHost();
    /**
     * A count of 1, so one countDown releases every handler waiting on a slow path.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counted before any branching, so 404 answers count too.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private byte[] wav;

    @Before
    public void setUp() throws Exception {
        wav = host.app.getAssets().open("Audio583242/tone_mid.wav").readAllBytes();
        // Port 0 lets the system choose a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler blocked on the gate does not stop other requests being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            final String path = ex.getRequestURI().getPath();
            if (path.contains("missing")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // A ".html" path gets text/html, which the error test expects the downloader to
            // reject.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // The full length is announced even for slow paths, so progress can be shown against
            // wav.length before the rest arrives.
            ex.sendResponseHeaders(200, wav.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 1000 bytes are flushed before any wait, so a held download already
                // shows progress above zero.
                out.write(wav, 0, 1000);
                out.flush();
                if (path.contains("slow")) {
                    // Waits at most 5 s and then sends the rest anyway.
                    gate.await(5, TimeUnit.SECONDS);
                }
                out.write(wav, 1000, wav.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Frees any handler still held on the gate before the server stops.
        gate.countDown();
        server.stop(0);
        for (String name : new String[] { "audio_cache.dat", "Audio583242_cache.dat", "mine.dat", "r.dat" }) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static IntentFilter filter(String action) {
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Saves a playlist file and opens the app on it. Row 0 is the bundled asset and row i+1 is
     * base+paths[i]; the same array is passed for both uris and titles.
     */
    private void open(String... paths) throws Exception {
        final String[] files = new String[paths.length + 1];
        files[0] = "tone_low.wav";
        for (int i = 0; i < paths.length; i++) {
            files[i + 1] = base + paths[i];
        }
        final Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio583242/playlist_0";
        builder.source = Playlist.Builder.Source.RESOURCES;
        new Playlist.Serializer(builder.addTracks(files, files, null, null).build()).save(host.app, "Audio583242_playlist.json");
        host.open(null);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem item(String path) {
        return cache().getItem(base + path);
    }

    /**
     * Drains at most 15 rounds and then asserts, so a condition that is never met fails the test
     * instead of hanging it.
     */
    private void until(BooleanSupplier done) {
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            host.drain();
        }
        assertTrue(done.getAsBoolean());
    }

    private Notification note() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private void download(int row, String path) {
        host.context(row, 12);
        until(() -> item(path).cached);
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        host.drain();
    }

    /**
     * Always names mine.dat, so these service intents work on that file and not on the app's
     * default cache.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.FILENAME", "mine.dat");
    }

    @Test
    public void downloadIsCachedSavedAndFoundAfterReopening() throws Exception {
        open("a.wav");
        download(1, "a.wav");
        assertEquals(DOWNLOADED, item("a.wav").status);
        assertTrue(item("a.wav").path.startsWith(cache().getCacheDirectory()));
        assertArrayEquals(wav, Files.readAllBytes(new File(item("a.wav").path).toPath()));
        assertNull(note());
        final File saved = host.app.getFileStreamPath("audio_cache.dat");
        // The save is asynchronous, so the test waits for the file before reading it.
        until(saved::exists);
        assertTrue(AudioCacheMap.read(saved).isCached(base + "a.wav"));
        host.close();
        host.open(null);
        // The check runs after a close and reopen, so the cached state must survive being saved
        // and loaded.
        assertTrue(host.contextEntries(1).contains("19:"));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedTrack() throws Exception {
        open("a.wav");
        host.context(1, 11);
        final AudioService audio = host.service(AudioService.class);
        until(audio::isPlaying);
        assertEquals(base + "a.wav", audio.getCurrentItem().uri);
        assertTrue(item("a.wav").cached);
    }

    @Test
    public void cancelRunningAndQueuedDownloadsKeepsNoFile() throws Exception {
        open("slow.wav", "b.wav");
        host.context(1, 12);
        host.context(2, 12);
        // Waits until the slow download has flushed its first bytes and shows progress, so the
        // cancels hit one running download and one queued one.
        until(() -> note() != null && note().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(wav.length, note().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(QUEUED, item("b.wav").status);
        host.context(2, 13);
        host.context(1, 13);
        // The gate opens only after both cancels, so the running download is cancelled while it is
        // held mid-body.
        gate.countDown();
        until(() -> item("slow.wav").status == CANCELLED && item("b.wav").status == CANCELLED);
        assertFalse(item("slow.wav").cached || item("b.wav").cached);
        // The cancelled partial file must be gone, leaving the cache directory empty.
        assertEquals(0, new File(cache().getCacheDirectory()).list().length);
        // A single request means the queued b.wav was cancelled before it reached the server.
        assertEquals(1, requests.get());
        assertNull(note());
    }

    @Test
    public void deleteFromCacheRemovesTheFile() throws Exception {
        open("a.wav");
        download(1, "a.wav");
        final File file = new File(item("a.wav").path);
        host.context(1, 19);
        until(() -> !file.exists());
        assertFalse(item("a.wav").cached);
        assertTrue(host.contextEntries(1).contains("12:"));
    }

    @Test
    public void rewindSeeksThePlayingTrackAndResetsAnotherPosition() throws Exception {
        open("a.wav");
        host.tap(0);
        host.advance(1000);
        final AudioService audio = host.service(AudioService.class);
        // Allows 100 ms of slack after a 1000 ms advance.
        assertTrue(audio.getCurrentPosition() >= 900);
        host.context(0, 18);
        assertTrue(audio.getCurrentPosition() < 100);
        // Sets a status and a stored position of 5000 directly on a track that is not playing, so
        // the entry on row 1 has a position to reset to 0.
        cache().setItemStatus(base + "a.wav", READY);
        cache().setItemPosition(base + "a.wav", 5000);
        host.context(1, 18);
        assertEquals(0, item("a.wav").position);
    }

    @Test
    public void htmlPageOrHttpErrorIsAnErrorAndOfflineQueuesNothing() throws Exception {
        open("page.html", "missing.wav", "c.wav");
        final List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "extra.FILE"));
            }
        }, filter(X + "AudioCache.broadcast.ERROR"));
        host.context(1, 12);
        host.context(2, 12);
        until(() -> errors.size() == 2);
        // The errors arrive in queue order: the HTML page's error names its content type, then the
        // missing file's names the 404.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(ERROR, item("page.html").status);
        assertEquals(ERROR, item("missing.wav").status);
        // With the network off, asking for c.wav leaves it at NONE and makes no request, so the
        // count stays at 2.
        StartApp.network(host, false);
        host.context(3, 12);
        assertEquals(NONE, item("c.wav").status);
        assertEquals(2, requests.get());
        assertNull(note());
    }

    @Test
    public void cacheServiceIntentsWorkWithNoScreen() throws Exception {
        // No screen is opened; everything goes through intents to the service.
        final AudioCacheService svc = cache();
        final String uri = base + "a.wav";
        start(cacheIntent("DOWNLOAD", uri));
        until(() -> svc.isItemCached(uri));
        final File saved = host.app.getFileStreamPath("mine.dat");
        final Intent save = cacheIntent("SAVE_CACHE", null).putExtra(X + "extra.ONLY_IF_CHANGED", true);
        // The first ONLY_IF_CHANGED save writes, because the download changed the map; after the
        // file is deleted, the second one writes nothing.
        start(save);
        assertTrue(saved.delete());
        start(save);
        assertFalse(saved.exists());
        start(cacheIntent("SAVE_CACHE", null));
        // Starts another save directly; the short sleep lets it get under way before the status
        // changes.
        svc.saveCache("mine.dat");
        Thread.sleep(5);
        svc.setItemStatus(uri, READY); // a change while that save runs is saved by the next one
        host.drain();
        assertTrue(saved.delete());
        start(save);
        assertTrue(saved.exists());
        for (int load = 0; load < 2; load++) { // the file is not current: each load reads it
            // Unregistering first makes LOAD_CACHE read the file instead of reusing a registered
            // map.
            AudioCacheService.registerCache("mine.dat", null);
            start(cacheIntent("LOAD_CACHE", null));
            assertTrue(AudioCacheService.getCache("mine.dat").isCached(uri));
        }
        final File file = new File(svc.getItemPath(uri));
        start(cacheIntent("DELETE", uri));
        until(() -> !svc.isItemCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncClearsTheFlagOfADeletedFile() throws Exception {
        open("a.wav");
        download(1, "a.wav");
        // The file is deleted behind the cache's back; recreating the host must notice this and
        // clear the flag.
        assertTrue(new File(item("a.wav").path).delete());
        host.recreate();
        until(() -> !item("a.wav").cached);
        assertTrue(host.contextEntries(1).contains("12:"));
    }

    @Test
    public void evictsTheOldestPastTheBufferSize() throws Exception {
        final List<String> removed = new ArrayList<>();
        // Buffer size 2. The listener records the key joined with its third argument, so "atrue"
        // means key a with true.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> removed.add(key + done));
        final File file = new File(host.app.getFilesDir(), "a");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setStatus("b", QUEUED);
        // A third entry exceeds the size of 2, so the oldest, a, is evicted and its file deleted.
        map.setStatus("c", QUEUED);
        until(() -> !removed.isEmpty());
        assertEquals(List.of("atrue"), removed);
        assertFalse(file.exists() || map.isLoaded("a"));
        assertTrue(map.isLoaded("b") && map.isLoaded("c"));
    }

    @Test
    public void mergeKeepsOnlyCachedItemsAndTheLeftoverFileIsMergedOnce() throws Exception {
        final AudioCacheMap mine = new AudioCacheMap(10, null);
        final AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setFlag("a", true);
        mine.setPath("a", "mine");
        mine.setPath("b", "mine");
        theirs.setPath("a", "theirs");
        theirs.setPath("b", "theirs");
        theirs.setFlag("c", true);
        // a is cached in mine and keeps mine's path; b is not cached in mine and takes theirs; c
        // is cached only in theirs and is added.
        mine.mergeFrom(theirs);
        assertEquals("mine", mine.getPath("a"));
        assertEquals("theirs", mine.getPath("b"));
        assertTrue(mine.isCached("c"));
        final File leftover = host.app.getFileStreamPath("Audio583242_cache.dat");
        // This file name is picked up as a leftover cache when the app opens, merged into
        // audio_cache.dat and then deleted.
        theirs.write(leftover);
        open();
        assertTrue(cache().isItemCached("c"));
        assertSame(cache().currentCache, AudioCacheService.getCache("audio_cache.dat"));
        until(() -> !leftover.exists());
        // A leftover written after the merge survives a close and reopen, so it is merged only
        // once.
        theirs.write(leftover);
        host.close();
        host.open(null);
        assertTrue(leftover.exists());
    }

    @Test
    public void saverUpdaterAndLoaderRoundTrip() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag("k", true);
        map.setPath("k", "/p");
        AudioCacheService.registerCache("r.dat", map);
        start(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "r.dat"));
        // Unregistering means the updater must change the file itself; getCache stays null
        // afterwards.
        AudioCacheService.registerCache("r.dat", null);
        start(new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "r.dat").putExtra(X + "extra.KEY", "u")
                .putExtra(X + "extra.PATH", "/q"));
        assertNull(AudioCacheService.getCache("r.dat"));
        // The loader reads the file back, which now holds the saved k and the updated u.
        start(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "r.dat"));
        final AudioCacheMap back = AudioCacheService.getCache("r.dat");
        assertTrue(back.isCached("k") && back.isCached("u"));
        assertEquals("/p", back.getPath("k"));
        assertEquals(DOWNLOADED, back.getStatus("u"));
    }

    @Test
    public void pendingDownloadAskedAgainStartsNothingAndTheCountStaysAtZero() throws Exception {
        open();
        final AudioCacheService svc = cache();
        // Cancels a URI that was never queued, twice, before the real downloads start.
        for (int i = 0; i < 2; i++) {
            start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                    .putExtra(X + "extra.FROM_URI", base + "x").putExtra(X + "extra.AUDIO_CACHE_FILENAME", svc.currentFilename));
        }
        assertTrue(svc.queueDownload(base + "a.wav"));
        assertTrue(svc.queueDownload(base + "slow.wav"));
        // A second request for the pending slow.wav still returns true but starts nothing, so only
        // two action-less FileDownloader starts are seen.
        assertTrue(svc.queueDownload(base + "slow.wav"));
        assertEquals(2, shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> i.getAction() == null
                && new ComponentName(host.app, FileDownloader.class).equals(i.getComponent())).count());
        until(() -> svc.isItemCached(base + "a.wav"));
        // The service stays in the foreground while slow.wav is held, and leaves it once that last
        // download finishes.
        assertFalse(shadowOf(svc).isForegroundStopped());
        gate.countDown();
        until(() -> svc.isItemCached(base + "slow.wav"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
