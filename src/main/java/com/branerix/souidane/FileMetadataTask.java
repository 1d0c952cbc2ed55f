/*
 * Reads the artist, album and year of the track at paths[0] in the background, then passes them to
 * deliver on the main thread. Web URLs use the URL form of setDataSource with no request headers;
 * any other path is opened as a local file. Any runtime failure becomes a null result, which
 * deliver treats as a failure.
 */
package com.branerix.souidane;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at an http URL.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    public FileMetadataTask(final MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://"))
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            else
                retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every exit, whether or not the tags were read.
            try {
                retriever.release();
            } catch (final IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        deliver(info);
    }
}
