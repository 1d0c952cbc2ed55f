package com.branerix.souidane;

/**
 * One cache entry. fileName is the full local path of the cached file, or "" when none was
 * assigned yet.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean pinned;
    public String fileName = "";
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.pinned = pinned;
        item.fileName = fileName;
        item.value = value;
        return item;
    }
}
