package com.branerix.souidane;

/**
 * The status line of a SHOUTcast server's 7.html page: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, comma separated.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line out of a 7.html page, or returns null when the page holds none.
     */
    public static StreamMetadata parse(final String html) {
        String line = html;
        final int body = line.toLowerCase().indexOf("<body>");
        if (body >= 0)
            line = line.substring(body + 6);
        line = line.replaceAll("<[^>]*>", "").trim();
        final String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            final StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
