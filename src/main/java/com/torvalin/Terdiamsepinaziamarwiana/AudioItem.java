/*
 * Describes a track by its uri and Type plus text tags. It decides from the uri whether a track is
 * remote, an asset or cacheable. same compares two tracks loosely by uri, while equals compares
 * every field exactly. Items travel between components as Parcelables, with the type written by
 * name and read back through Type.parse.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (opened as folder + "/" + uri), a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the track types resource array by its code.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("live");

        /**
         * The short form that parse accepts; the constant's name() is accepted too.
         */
        public final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a code ("asset", "remote", "live") or a constant name, ignoring case. Anything
         * else is judged by the uri: http(s) is REMOTE, the rest ASSET.
         */
        public static Type parse(String value, String uri) {
            if (value != null) {
                final String v = value.trim();
                for (Type t : values()) {
                    if (t.code.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v)) {
                        return t;
                    }
                }
            }
            return isHttp(uri) ? REMOTE : ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return a new item with no uri, standing for "no track"
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isRemote() {
        return isHttp(uri);
    }

    public boolean isAsset() {
        // An ASSET-typed item whose uri is http or https counts as remote, not as an asset.
        return type == Type.ASSET && !isRemote();
    }

    /**
     * Remote files can be downloaded to the offline cache; live streams have no end to download.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims the uri and drops a fragment and trailing slashes, so one track spelt two ways
     * compares equal (ignoring case). Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.trim();
        final int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        // The length check keeps a lone "/" from being cut down to nothing.
        while (u.endsWith("/") && u.length() > 1) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * @return true when both items name the same track (same normalized uri, ignoring case)
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // The same object, including two nulls, counts as the same; a single null item or a null
        // uri never matches.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    private static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lower-casing of the scheme independent of the device language.
        final String u = uri.trim().toLowerCase(java.util.Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Unlike same, equals is case-sensitive, uses the raw uri and includes every tag; hashCode
        // hashes the same fields so the two agree.
        return eq(uri, other.uri) && type == other.type && eq(title, other.title)
                && eq(artist, other.artist) && eq(album, other.album)
                && eq(year, other.year) && eq(description, other.description);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, type, title, artist, album, year, description });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type is written by constant name, which parse accepts, so it reads back as the same
        // constant.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String uri = in.readString();
            // Fields must be read in the order writeToParcel wrote them: uri, type, then the tags.
            final AudioItem item = new AudioItem(uri, null, null, Type.parse(in.readString(), uri));
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
