/*
 * Parcelable record for one playlist track: its source path or URL, display title, optional tags,
 * and a Type that decides where the player reads it from. writeToParcel and the Parcel constructor
 * handle the seven fields in the same fixed order, with the type written as its enum name. Static
 * helpers take a file name out of a path or URL and compare two tracks by path.
 */
package com.branerix.souidane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it lives and what it is called.
 */
public class AudioItem implements Parcelable {
    /**
     * ASSET is read from the app's assets, FILE from a local path, and URL and LIVE_STREAM over
     * the network.
     */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "stream" and "live" map to LIVE_STREAM, in any case; anything unrecognised, null
         * included, falls back to ASSET.
         */
        static Type fromName(final String name) {
            if ("stream".equalsIgnoreCase(name) || "live".equalsIgnoreCase(name))
                return LIVE_STREAM;
            if ("url".equalsIgnoreCase(name))
                return URL;
            if ("file".equalsIgnoreCase(name))
                return FILE;
            return ASSET;
        }
    }

    /**
     * A single shared instance with empty strings and null artist, album and year.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String path;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * Leaves artist, album and year null until they are set.
     */
    public AudioItem(final String path, final String title, final String description, final Type type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in writeToParcel's order; an unknown type name makes valueOf throw.
     */
    private AudioItem(final Parcel in) {
        this.path = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A live stream counts as remote but not as downloadable.
     */
    public boolean isRemote() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only URL items are downloadable, so live streams never enter the cache.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public static String getFileName(final String path) {
        int end = path.length();
        final int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        // Both "/" and "\\" count as separators, and only the part before the query is searched.
        final int slash = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1));
        return path.substring(slash + 1, end);
    }

    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // False when either item is null; otherwise only the paths decide.
        return a != null && b != null && ObjectUtils.equal(a.path, b.path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Null strings are written as they are; the order here is the read order of the Parcel
        // constructor.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
