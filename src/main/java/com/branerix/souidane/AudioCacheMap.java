/*
 * In-memory index from source URL to CacheItem, guarded by synchronizing on the items map.
 * Insertion order doubles as age, so trim evicts from the front. Each setter funnels into change,
 * which creates the entry on first touch and notifies statusListener of status or pin changes.
 * change then trims back to size while sparing the entry it just touched. save and load round-trip
 * the index as a JSON object holding an items array in an app-private file; save writes a .tmp
 * file first and renames it over the target. createPath and getName derive local file names inside
 * CacheSupport's cache directory.
 */
package com.branerix.souidane;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by URL, oldest first. Past size entries, the oldest entry that is neither
 * pinned nor queued or downloading is removed and its file deleted. Stored as JSON in the app's
 * files folder.
 */
public class AudioCacheMap {
    /**
     * Has size 0 and is refused by change, so setters on it never add entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called only after an evicted entry's file existed and a delete was attempted; success is
     * File.delete's result.
     */
    public interface DeleteListener {
        void onDeleted(String from_uri, String to_path, boolean success);
    }

    /**
     * Read once per change into a local and called outside the lock; maps built by load start
     * without one.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Upper bound on entry count; trim can leave the map above it when every entry is pinned,
     * queued, downloading or spared.
     */
    private final int size;
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key keeps its old slot, so
     * updates through change do not make an entry younger.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * A URL with no entry reports NONE rather than null.
     */
    public CacheItem.Status getStatus(String from_uri) {
        synchronized (items) {
            CacheItem item = items.get(from_uri);
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    public void setStatus(String from_uri, CacheItem.Status status) {
        change(from_uri, status, null, null, null);
    }

    public void setPinned(String from_uri, boolean pinned) {
        change(from_uri, null, pinned, null, null);
    }

    public void setValue(String from_uri, int value) {
        change(from_uri, null, null, value, null);
    }

    /**
     * Sets value and status in one change call, so the listener fires at most once and the map
     * trims once.
     */
    public void update(String from_uri, int value, CacheItem.Status status) {
        change(from_uri, status, null, value, null);
    }

    public void setPath(String from_uri, String path) {
        change(from_uri, null, null, null, path);
    }

    /**
     * True when the entry has a file path and is pinned or downloaded.
     */
    public boolean isCached(String from_uri) {
        synchronized (items) {
            return isCached(items.get(from_uri));
        }
    }

    public boolean hasItem(String from_uri) {
        synchronized (items) {
            return items.containsKey(from_uri);
        }
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String from_uri) {
        synchronized (items) {
            CacheItem item = items.get(from_uri);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    /**
     * The full local path stored for the URL, or "" when there is none.
     */
    public String getPath(String from_uri) {
        synchronized (items) {
            CacheItem item = items.get(from_uri);
            return item != null ? item.fileName : "";
        }
    }

    /**
     * A path in the cache directory named after the URL's last segment. A name already used by
     * another entry gets the URL's hash as a prefix.
     */
    public String createPath(String from_uri) {
        String name = getName(from_uri).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name or one starting with a dot gets "audio" in front: "" becomes "audio" and
        // ".mp3" becomes "audio.mp3", so no hidden or nameless files are made.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        File file = new File(getDirectory(), name);
        synchronized (items) {
            // Compares against every other URL's stored path; when two URLs both end in
            // "/track.mp3", the second gets the hex hash of its URL and "_" in front of
            // "track.mp3".
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(from_uri) && entry.getValue().fileName.equals(file.getPath())) {
                    file = new File(getDirectory(), Integer.toHexString(from_uri.hashCode()) + "_" + name);
                    break;
                }
            }
        }
        return file.getPath();
    }

    public String getDirectory() {
        return CacheSupport.getCacheDirectory().getPath();
    }

    /**
     * The last segment of a URL or path, decoded and without query or fragment.
     */
    public String getName(String filename) {
        // Null gives "", which createPath then turns into "audio".
        if (filename == null) {
            return "";
        }
        String name = filename;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Decoding runs after the cut, so an encoded "%2F" becomes a "/" inside the name, which
        // createPath's replace later turns into "_".
        return Uri.decode(name.substring(name.lastIndexOf('/') + 1));
    }

    /**
     * Adds the other map's entries as the newest ones; they replace entries of this map, except
     * that a cached entry here is kept when the other one is not cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or the map itself adds nothing.
        if (other == null || other == this) {
            return;
        }
        // Copies the other map's entries under its lock and only then takes this map's lock, so
        // the two locks are never held together, even when two maps merge into each other at once.
        List<Map.Entry<String, CacheItem>> incoming = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : incoming) {
                CacheItem mine = items.get(entry.getKey());
                // A cached entry here survives an uncached incoming one: a local DOWNLOADED entry
                // with a path beats an incoming QUEUED one, but loses to an incoming DOWNLOADED
                // one.
                if (mine == null || !isCached(mine) || isCached(entry.getValue())) {
                    // Removing before putting moves a replaced entry to the newest slot; a plain
                    // put would leave it at its old age.
                    items.remove(entry.getKey());
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Spares no entry, and no status listener is told about merged entries.
        trim(null);
    }

    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.fileName)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned)
                        .put("value", item.value));
            }
        }
        // Encoded as UTF-8, the charset load decodes with.
        byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        // The data goes to a temporary file first, so a failed write leaves the previous file in
        // place.
        String temp = filename + ".tmp";
        OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        // renameTo returns false instead of throwing, so the failure is turned into an IOException
        // for the caller to report.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap load(Context context, String filename, int size) throws IOException, JSONException {
        // Reads the whole file into memory in 8192-byte chunks before parsing it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The new map has neither a delete listener nor a status listener.
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Missing fields default to path "", status NONE, pinned false and value 0, while a
            // missing "uri" throws a JSONException from getString.
            item.fileName = object.optString("path", "");
            try {
                // An unknown status name falls back to NONE instead of failing the whole load.
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.pinned = object.optBoolean("pinned");
            item.value = object.optInt("value");
            // Direct puts bypass change, so loading neither trims nor notifies, the file's order
            // becomes the age order, and the map may hold more than size entries until the next
            // change.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    private static boolean isCached(CacheItem item) {
        // Counts as cached only with a non-empty path plus a pin or DOWNLOADED status; an entry
        // that is pinned but has no path is not cached.
        return item != null && item.fileName.length() > 0 && (item.pinned || item.status == CacheItem.Status.DOWNLOADED);
    }

    private void change(String from_uri, CacheItem.Status status, Boolean pinned, Integer value, String path) {
        // Ignores EMPTY and a null or empty key, so blank keys never enter the map.
        if (this == EMPTY || from_uri == null || from_uri.length() == 0) {
            return;
        }
        // Holds the status to report, or null when neither status nor pin actually changed.
        CacheItem.Status changed = null;
        synchronized (items) {
            CacheItem item = items.get(from_uri);
            if (item == null) {
                item = new CacheItem();
                items.put(from_uri, item);
            }
            // Only a real difference counts, so setting the same status twice notifies once.
            if (status != null && item.status != status) {
                item.status = status;
                changed = status;
            }
            if (pinned != null && item.pinned != pinned) {
                item.pinned = pinned;
                // A pin toggle reports the entry's current status, which already includes any
                // status set in the same call.
                changed = item.status;
            }
            if (value != null) {
                item.value = value;
            }
            if (path != null) {
                item.fileName = path;
            }
        }
        // The listener is called after the lock is released, so a callback that calls back into
        // the map does not hold up other threads waiting on items.
        StatusListener listener = statusListener;
        if (changed != null && listener != null) {
            listener.onStatusChanged(from_uri, changed);
        }
        // Sparing from_uri keeps the entry just written: when size is 2 and two old entries fill
        // the map, touching a third URL evicts the oldest evictable old entry instead of the new
        // one.
        trim(from_uri);
    }

    /**
     * Evicts one entry per pass and deletes its file after leaving the lock, so disk work never
     * holds up readers.
     */
    private void trim(String keep) {
        while (true) {
            String from_uri = null;
            String path = null;
            synchronized (items) {
                // Stops as soon as the count is at or below size.
                if (items.size() <= size) {
                    return;
                }
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Pinned, QUEUED and DOWNLOADING entries and the spared key are never evicted;
                    // the first other entry found is the oldest.
                    if (!item.pinned && item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING
                            && !entry.getKey().equals(keep)) {
                        from_uri = entry.getKey();
                        path = item.fileName;
                        break;
                    }
                }
                // Nothing left to evict, so the map stays above size.
                if (from_uri == null) {
                    return;
                }
                items.remove(from_uri);
            }
            // Only an existing file is deleted and reported; an evicted entry with no file on disk
            // is dropped silently.
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(from_uri, path, success);
                }
            }
        }
    }
}
