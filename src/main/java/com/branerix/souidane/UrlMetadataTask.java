package com.branerix.souidane;

/**
 * Reads a live stream's status in the background. A PlaylistListener, when set, hears the
 * metadata and errors as the fetch finds them; the callback is told the end of the task, with the
 * result when no listener took it, and always when nothing could be read.
 */
public class UrlMetadataTask extends MetadataTask<String, StreamMetadata> {
    public interface UrlMetadataTaskCallback {
        void onUrlMetadataTaskComplete(UrlMetadataTask task, AudioItem item, StreamMetadata result);

        void onUrlMetadataTaskStatusChanged(UrlMetadataTask task, int status);
    }

    PlaylistFetcher.PlaylistListener listener;
    private final UrlMetadataTaskCallback callback;

    public UrlMetadataTask(final UrlMetadataTaskCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onUrlMetadataTaskStatusChanged(this, STATUS_RUNNING);
    }

    @Override
    protected StreamMetadata doInBackground(final String... urls) {
        return new PlaylistFetcher(urls[0], listener).fetch();
    }

    @Override
    protected void onPostExecute(final StreamMetadata result) {
        callback.onUrlMetadataTaskStatusChanged(this, STATUS_FINISHED);
        if (listener == null || result == null)
            callback.onUrlMetadataTaskComplete(this, item, result);
    }
}
