/*
 * Stand-in for a SHOUTcast (v1) server, for trying and testing the app's live streams on this
 * machine. It listens on 127.0.0.1 only.
 *
 *   java stubs/shoutcast/StreamServer.java <port> [maxListeners=32] [bitrate=128] [songTitle]
 *
 * Like a v1 server, a client whose User-Agent does not name "Mozilla" gets the stream on any path.
 * A browser-like client gets:
 *   /7.html  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *            computed from the open stream connections (unique = distinct client addresses among them)
 *   other    the stream
 * The stream is an endless 440 Hz tone as 16-bit mono WAV, paced in real time, whose sample rate
 * gives the configured bitrate (128 kbit/s = 8000 Hz). Beyond maxListeners a stream request gets 503.
 * stubs/shoutcast/playlist.json is a saved playlist naming it (live, port 8000) and a remote WAV (port 8001):
 *   mvn -q -Pstart test -Dapp.playlist=stubs/shoutcast/playlist.json -Dapp.do="context 3 6"
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts each loopback connection on its own thread, reads the request line and headers, then
 * either answers a browser's /7.html with a status line or streams a tone paced to real time. The
 * synchronized addListener and removeListener keep the shared listener counts that statusLine
 * reports, and every stream that was admitted releases its count when it ends.
 */
public class StreamServer {

    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    StreamServer(final int maxListeners, final int bitrate, final String songTitle) {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static void main(final String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java StreamServer.java <port> [maxListeners] [bitrate] [songTitle]");
            System.exit(2);
        }
        final int port = Integer.parseInt(args[0]);
        final StreamServer server = new StreamServer(
                args.length > 1 ? Integer.parseInt(args[1]) : 32,
                args.length > 2 ? Integer.parseInt(args[2]) : 128,
                args.length > 3 ? args[3] : "Test tone 440 Hz");
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stream server on http://127.0.0.1:" + serverSocket.getLocalPort() + "/");
        while (true) {
            final Socket socket = serverSocket.accept();
            new Thread(() -> server.handle(socket)).start();
        }
    }

    private void handle(final Socket socket) {
        try (Socket s = socket) {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            final String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String userAgent = "";
            String header;
            // Only User-Agent is read, so an Icy-MetaData request header is ignored and no
            // icy-metaint metadata is ever interleaved, unlike a real SHOUTcast server, which adds
            // it when the client asks.
            while ((header = in.readLine()) != null && header.length() > 0) {
                if (header.regionMatches(true, 0, "User-Agent:", 0, 11)) {
                    userAgent = header.substring(11).trim();
                }
            }
            final String[] parts = requestLine.split(" ");
            final String path = parts.length > 1 ? parts[1] : "/";
            final OutputStream out = s.getOutputStream();
            if (userAgent.contains("Mozilla") && path.equals("/7.html")) {
                final byte[] body = ("<html><body>" + statusLine() + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } else {
                stream(s.getInetAddress().getHostAddress(), out);
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private synchronized String statusLine() {
        final String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // STREAMSTATUS is always 1 in this stub, whereas a real server reports 0 while no source
        // is connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenersByAddress.size() + "," + bitrate + "," + title;
    }

    private synchronized boolean addListener(final String address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenersByAddress.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void removeListener(final String address) {
        currentListeners--;
        listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
    }

    private void stream(final String address, final OutputStream out) throws IOException {
        if (!addListener(address)) {
            out.write("HTTP/1.0 503 Server Full\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        try {
            final int sampleRate = bitrate * 1000 / 16;
            // A real SHOUTcast v1 server opens a stream reply with an "ICY 200 OK" status line,
            // while this stub sends "HTTP/1.0 200 OK".
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stand-in stream\r\nicy-br: "
                    + bitrate + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader(sampleRate));
            final int chunkSamples = Math.max(1, sampleRate / 10);
            final byte[] chunk = new byte[chunkSamples * 2];
            final long start = System.nanoTime();
            long sample = 0;
            while (true) {
                for (int i = 0; i < chunkSamples; i++, sample++) {
                    final short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                    chunk[2 * i] = (byte) v;
                    chunk[2 * i + 1] = (byte) (v >> 8);
                }
                out.write(chunk);
                out.flush();
                final long aheadMs = sample * 1000 / sampleRate - (System.nanoTime() - start) / 1000000;
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            removeListener(address);
        }
    }

    /** A WAV header for 16-bit mono PCM whose sizes say "as long as it goes". */
    private static byte[] wavHeader(final int sampleRate) {
        final byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, sampleRate);
        putInt(h, 28, sampleRate * 2);
        h[32] = 2;
        h[34] = 16;
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF);
        return h;
    }

    private static void put(final byte[] b, final int at, final String s) {
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, s.length());
    }

    private static void putInt(final byte[] b, final int at, final int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
