/*
 * Callback that is told the new CacheItem.Status of the cache entry for fromURI.
 */
package com.branerix.souidane;

public interface StatusListener {
    void onStatusChanged(String fromURI, CacheItem.Status status);
}
