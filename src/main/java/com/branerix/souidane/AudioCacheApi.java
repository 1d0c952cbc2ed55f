/*
 * Contract for the audio cache, keyed by source URI: download or queue a file, test for it, get or
 * delete its entry and local path, and set the entry's pinned flag, status and fetched-byte count.
 */
package com.branerix.souidane;

import android.app.PendingIntent;

public interface AudioCacheApi {
    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String from_uri);

    boolean deleteCachedFile(String from_uri);

    boolean hasItem(String from_uri);

    CacheItem getItem(String from_uri);

    String getItemPath(String from_uri);

    void setItemPinned(String from_uri, boolean pinned);

    void setItemStatus(String from_uri, CacheItem.Status status);

    void setItemValue(String fromURI, int bytesFetchedInc);
}
