/*
 * Runs downloads strictly one at a time on a single-thread executor, and each task ends with
 * stopSelf(startId), so the service stops after its last intent. Cancelling crosses threads
 * through two static synchronized sets. onStartCommand adds to cancelled on the main thread, and
 * the worker checks it between chunks. consumed records that a cancelled download really ran, so
 * the later CANCEL does not report twice. Data goes to a .part file, which is renamed over the
 * target only when complete.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, one intent after another, and reports by local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the start intent's extras.
 * A CANCEL for a URI is noted when it arrives, so the running or queued download of that URI
 * stops; the CANCEL itself is queued behind them, then clears the note (reporting CANCELLED
 * itself when no download of that URI ran).
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.torvalin.Terdiamsepinaziamarwiana.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Shared between the main thread, which adds to it, and the worker, which reads and removes,
     * so it is wrapped as synchronized.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /* cancelled URIs whose download ran before the CANCEL was handled */
    private static final Set<String> consumed = Collections.synchronizedSet(new HashSet<String>());

    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so intents run in the order they arrive, and a CANCEL runs after every
        // download queued before it.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Drops the queued intents and interrupts the running task.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Noted at once instead of through the queue, so a running download sees it after
                // its next read.
                cancelled.add(uri);
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
                // Per-intent stop: the service ends only when this is the latest start id.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The note ends here, so a later request for the same URI downloads again.
            cancelled.remove(uri);
            if (!consumed.remove(uri)) {
                // nothing was downloading it: still report, so a stale QUEUED/DOWNLOADING ends
                broadcast(intent, "CANCELLED", null);
            }
            return;
        }
        try {
            download(intent, uri);
        } finally {
            // A download that ran while its URI was marked, whatever its outcome, is recorded
            // here. Example: a CANCEL arrives mid-download and the loop reports CANCELLED; the
            // queued CANCEL then finds the URI in consumed and sends nothing.
            if (cancelled.contains(uri)) {
                consumed.add(uri);
            }
        }
    }

    private void download(Intent intent, String uri) {
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", getString(R.string.download_error_no_target));
            return;
        }
        // Was queued behind the running download when the CANCEL arrived, so it reports cancelled
        // without connecting.
        if (cancelled.contains(uri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        final File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and the network is not used.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // Written beside the target, so an unfinished file never carries the target name.
        final File part = new File(toPath + ".part");
        HttpURLConnection http = null;
        try {
            final URLConnection connection = new URL(uri).openConnection();
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection instanceof HttpURLConnection) {
                http = (HttpURLConnection) connection;
                final int code = http.getResponseCode();
                // Only 2xx is accepted; for example, 404 reports ERROR with the code and message.
                // Non-HTTP connections skip this check.
                if (code < 200 || code >= 300) {
                    broadcast(intent, "ERROR", getString(R.string.download_error_http, code,
                            http.getResponseMessage() != null ? http.getResponseMessage() : ""));
                    return;
                }
            }
            final String mimeType = baseMimeType(connection.getContentType());
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Types compare without parameters and without case: "Text/HTML; charset=utf-8"
            // matches "text/html".
            if (mimeType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(baseMimeType(type))) {
                        broadcast(intent, "ERROR", getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }
            final File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // An unknown length (-1) becomes 0, and progress receivers get 0 as the total until
            // the final report.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one chunk; the
                    // chunk just read is not written.
                    if (cancelled.contains(uri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = SystemClock.elapsedRealtime();
                    // the first chunk reports at once, later ones at most every 500 ms
                    if (done == count || now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Also catches a cancel that arrived after the last read.
            if (wasCancelled || cancelled.contains(uri)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // Final report: with an unknown length the total becomes the bytes received, so 40000
            // bytes read report 40000 of 40000.
            broadcastProgress(intent, done, total > 0 ? total : done);
            if (target.exists()) {
                // Removed first, because renameTo may not replace an existing file.
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_error_no_target));
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException ex) {
            // Any failure, the failed rename included, discards the partial file.
            part.delete();
            broadcast(intent, "ERROR", ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static String baseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        final int semicolon = contentType.indexOf(';');
        // Example: " Audio/MPEG ; x=1" gives "audio/mpeg"; Locale.US keeps the lowercasing
        // independent of the device language.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        final Intent intent = result(request, "PROGRESS");
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null errorMessage adds no message extra.
     */
    private void broadcast(Intent request, String event, String errorMessage) {
        final Intent intent = result(request, event);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /* the request's extras (URI, path, cache file, autoplay ...) go with every result */
    private static Intent result(Intent request, String event) {
        final Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
