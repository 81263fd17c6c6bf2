/*
 * Reads the status page that sits beside a live stream, on the same host and port, and turns it
 * into a StreamInfo off the main thread. doInBackground builds the item, then calls fetch and
 * StreamInfo.parse. Any failure is stored in exception, and the empty info is returned in its
 * place. onPostExecute then hands the item, the info and that exception to the listener on the
 * main thread, where AsyncTask makes the background writes visible.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the 7.html page of a live stream's SHOUTcast server (same host and port as the stream)
 * and parses it into a {@link StreamInfo}. On failure the listener gets {@link StreamInfo#empty()}
 * and the exception.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** v1 servers answer a client that does not look like a browser with the stream itself. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MS = 10000;
    /** 7.html is one short line; reading stops here should a server send more (such as a stream). */
    private static final int MAX_CHARS = 4096;

    private final IShoutcastPlaylistListener listener;
    /**
     * Stays null on success; only doInBackground sets it, when fetching or parsing throws.
     */
    private Exception exception;

    public ShoutcastInfoTask(final IShoutcastPlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        // Only the first parameter is read.
        final String uri = params[0];
        // Set before the fetch, so the listener receives the item even when the fetch fails.
        item = new AudioItem(uri, null, null, AudioItem.Type.LIVE_STREAM);
        try {
            return StreamInfo.parse(fetch(uri));
        } catch (IOException | RuntimeException e) {
            exception = e;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        listener.onPlaylistResult(item, info, exception);
    }

    /**
     * @return the body of http://host:port/7.html for the given stream uri
     */
    static String fetch(final String streamUri) throws IOException {
        final URL stream = new URL(streamUri);
        final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode sends the request, so the timeouts and User-Agent must be set before
            // it.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            // HTTP's default charset unless the server names one.
            final String type = connection.getContentType();
            // Lowercasing only finds the offset; the name is cut from the original string, and +8
            // skips the eight characters of "charset=", so "text/html; charset=UTF-8" yields
            // "UTF-8".
            final int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
            final Charset charset = Charset.forName(at >= 0 ? type.substring(at + 8).trim() : "ISO-8859-1");
            final StringBuilder body = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
                final char[] buffer = new char[1024];
                int n;
                // The limit is checked before each read, so the body can exceed MAX_CHARS by up to
                // one buffer: 4095 chars plus a full 1024-char read gives 5119.
                while (body.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            }
            return body.toString();
        } finally {
            // Runs on every path, including the non-200 throw and a failing read.
            connection.disconnect();
        }
    }
}
