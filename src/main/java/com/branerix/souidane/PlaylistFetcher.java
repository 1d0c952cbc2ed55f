package com.branerix.souidane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server a stream URL points at and tells its listener
 * what it found. Runs on the calling thread.
 */
public class PlaylistFetcher {
    public interface PlaylistListener {
        void onStreamMetadata(StreamMetadata metadata);

        /**
         * url is the stream URL whose status could not be read; error is -1 when the server
         * could not be read, -2 when the fetch was cancelled and -3 when the page held no status.
         */
        void onError(String url, int error);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_STATUS = -3;

    private final String url;
    private final PlaylistListener listener;

    public PlaylistFetcher(final String url, final PlaylistListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public StreamMetadata fetch() {
        String page;
        try {
            final URL stream = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(ERROR_UNREACHABLE);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[1024];
                    int count;
                    while (out.size() < 8192 && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            return fail(Thread.currentThread().isInterrupted() ? ERROR_CANCELLED : ERROR_UNREACHABLE);
        }
        if (Thread.currentThread().isInterrupted())
            return fail(ERROR_CANCELLED);
        final StreamMetadata metadata = StreamMetadata.parse(page);
        if (metadata == null)
            return fail(ERROR_NO_STATUS);
        if (listener != null)
            listener.onStreamMetadata(metadata);
        return metadata;
    }

    private StreamMetadata fail(final int error) {
        if (listener != null)
            listener.onError(url, error);
        return null;
    }
}
