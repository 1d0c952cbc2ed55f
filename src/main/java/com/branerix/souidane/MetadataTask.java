package com.branerix.souidane;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details in the background for the item the screen asked about.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Integer, R> {
    public interface MetadataTaskCallback {
        void onMetadataTaskComplete(MetadataTask task, AudioItem item, StreamMetadata result);

        void onMetadataTaskStatusChanged(MetadataTask task, int status);
    }

    static final int STATUS_RUNNING = 1;
    static final int STATUS_FINISHED = 2;

    AudioItem item;
    TrackInfoCallback trackInfoCallback;
    Runnable noTagsResult;
    Runnable failureResult;
    private final MetadataTaskCallback callback;

    MetadataTask(final MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null)
            callback.onMetadataTaskStatusChanged(this, STATUS_RUNNING);
    }

    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Hands tags to the track-info callback, or runs the no-tags or failure result (info null).
     * Without a track-info callback the metadata callback is told instead.
     */
    void deliver(final TrackInfo info) {
        if (callback != null)
            callback.onMetadataTaskStatusChanged(this, STATUS_FINISHED);
        if (trackInfoCallback == null) {
            if (callback != null)
                callback.onMetadataTaskComplete(this, item, info == null ? null : StreamMetadata.empty());
        } else if (info == null) {
            failureResult.run();
        } else if (info.hasTags()) {
            // The item keeps its tags, so that sharing it can name them.
            item.artist = info.artist;
            item.album = info.album;
            item.year = info.year;
            trackInfoCallback.onTrackInfo(info);
        } else {
            noTagsResult.run();
        }
    }
}
