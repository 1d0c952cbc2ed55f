/*
 * Background task that points a MediaMetadataRetriever at the byte range an asset file descriptor
 * covers, reads the tags through readTags, and passes the TrackInfo (null on failure) to deliver
 * in onPostExecute.
 */
package com.branerix.souidane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    public AssetMetadataTask(final MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length pick the asset's slice out
            // of the packed file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on success and on failure alike; only
            // an IOException from close is swallowed.
            try {
                retriever.release();
                files[0].close();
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
