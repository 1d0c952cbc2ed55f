package com.branerix.souidane;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;

    boolean hasTags() {
        return !isBlank(artist) || !isBlank(album) || !isBlank(year);
    }

    private static boolean isBlank(final String value) {
        return value == null || value.length() == 0;
    }
}
