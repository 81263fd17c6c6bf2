/*
 * Holds the six counts and the song title from a status page. parse builds a fresh instance from
 * the page text and throws IOException on malformed input. empty() returns one shared instance
 * with every count 0 and a title of "", and callers tell it apart by identity rather than by its
 * values.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import java.io.IOException;

/**
 * What a SHOUTcast server reports on its 7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "" so a page with no seventh field yields an empty title, never null.
     */
    private String songTitle = "";

    /**
     * The shared "no info" value, compared by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. The song title is everything after the sixth comma and may itself
     * hold commas; it may also be missing.
     *
     * @throws IOException for fewer than six fields or a field that is not a number
     */
    public static StreamInfo parse(final String html) throws IOException {
        // Removes every tag, so "<body>12,1,30,100,8,128,Song</body>" becomes
        // "12,1,30,100,8,128,Song".
        final String line = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves the whole rest in the last element, commas included: "…,128,A, B"
        // gives the title "A, B". A positive limit also keeps a trailing empty field, so
        // "1,1,1,1,1,128," gives seven fields and an empty title.
        final String[] fields = line.split(",", 7);
        if (fields.length < 6) {
            throw new IOException("Malformed 7.html: " + line);
        }
        final StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException nfe) {
            throw new IOException("Malformed 7.html: " + line, nfe);
        }
        // Six fields means no title, and songTitle keeps its "" default.
        if (fields.length == 7) {
            // "&amp;" is replaced last, so "&amp;lt;" ends as "&lt;" and not as "<".
            info.songTitle = fields[6].trim()
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        return info;
    }
}
