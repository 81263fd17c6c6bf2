package com.torvalin.Terdiamsepinaziamarwiana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTmpCheckTest {
    private static final String P = "com.torvalin.Terdiamsepinaziamarwiana.";
    private Application app;
    private HttpServer server;
    private String base;
    private final List<Intent> got = new ArrayList<>();
    private final byte[] body = new byte[100000];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> { ex.getResponseHeaders().add("Content-Type", "audio/mpeg"); ex.sendResponseHeaders(200, body.length); try (OutputStream o = ex.getResponseBody()) { o.write(body); } });
        server.createContext("/bad.mp3", ex -> { byte[] b = "<html>x</html>".getBytes(); ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8"); ex.sendResponseHeaders(200, b.length); try (OutputStream o = ex.getResponseBody()) { o.write(b); } });
        server.createContext("/404.mp3", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/slow.mp3", ex -> { ex.getResponseHeaders().add("Content-Type", "audio/mpeg"); ex.sendResponseHeaders(200, body.length); try (OutputStream o = ex.getResponseBody()) { o.write(body, 0, 20000); o.flush(); Thread.sleep(1500); o.write(body, 20000, body.length - 20000); } catch (Exception e) { } });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED"}) f.addAction(P + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got.add(i); } }, f);
    }

    @After
    public void tearDown() { server.stop(0); }

    private List<String> actions() { List<String> l = new ArrayList<>(); for (Intent i : got) l.add(i.getAction().replace(P, "")); return l; }

    private void runStarted() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String cls = next.getComponent().getClassName();
            if (cls.endsWith("FileDownloader")) call(Robolectric.buildIntentService(FileDownloader.class, next).create().get(), next);
            else if (cls.endsWith("AudioCacheSaver")) { AudioCacheSaver s = Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get(); s.onStartCommand(next, 0, 1); call(s, next); }
            else if (cls.endsWith("AudioCacheLoader")) call(Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get(), next);
            else if (cls.endsWith("AudioCacheUpdater")) { AudioCacheUpdater s = Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().get(); s.onStartCommand(next, 0, 1); call(s, next); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void call(Object s, Intent i) {
        try { java.lang.reflect.Method m = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class); m.setAccessible(true); m.invoke(s, i); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void downloadFlow() throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService s = c.get();
        s.openCache("audio_cache.dat", false);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(); // loader: FILE_NOT_FOUND
        String uri = base + "/a.mp3";
        assertTrue(s.queueDownload(uri));
        assertEquals(CacheItem.CacheStatus.QUEUED, s.getItem(uri).status);
        runStarted();
        System.out.println("ACTIONS " + actions());
        assertTrue(s.isItemCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, s.getItem(uri).status);
        assertArrayEquals(body, Files.readAllBytes(new File(s.getItemPath(uri)).toPath()));
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
        // round trip
        AudioCacheService.registerCache("audio_cache.dat", null);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat");
        call(Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get(), load);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(uri));
        // html and 404
        got.clear();
        s.queueDownload(base + "/bad.mp3"); runStarted();
        assertEquals(CacheItem.CacheStatus.ERROR, s.getItem(base + "/bad.mp3").status);
        s.queueDownload(base + "/404.mp3"); runStarted();
        assertEquals(CacheItem.CacheStatus.ERROR, s.getItem(base + "/404.mp3").status);
        System.out.println("ACTIONS " + actions());
        for (Intent i : got) if (i.getAction().endsWith("ERROR")) System.out.println(i.getStringExtra(P + "extra.ERROR_MESSAGE") + " | " + i.getStringExtra(P + "extra.FILE"));
        // cancel
        String u2 = base + "/slow.mp3";
        s.queueDownload(u2);
        Intent dl = shadowOf(app).getNextStartedService();
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", u2);
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class, dl).create().get();
        fd.onStartCommand(dl, 0, 1);
        for (int k = 0; k < 20 && s.getItem(u2).status != CacheItem.CacheStatus.DOWNLOADING; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, s.getItem(u2).status);
        fd.onStartCommand(cancel, 0, 2);
        for (int k = 0; k < 60 && s.getItem(u2).status == CacheItem.CacheStatus.DOWNLOADING; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(CacheItem.CacheStatus.CANCELLED, s.getItem(u2).status);
        assertFalse(new File(s.getItemPath(u2)).exists());
        // delete
        s.deleteItem(uri);
        shadowOf(Looper.getMainLooper()).idle();
        for (int k = 0; k < 50 && s.isItemCached(uri); k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertFalse(s.isItemCached(uri));
        System.out.println("DELETED " + !new File(app.getExternalFilesDir(null), "audio_cache").list().toString().isEmpty() + " " + java.util.Arrays.toString(new File(app.getExternalFilesDir(null), "audio_cache").list()));
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
