/*
 * Runs one request at a time on an IntentService worker thread, after CacheSupport puts the
 * service in the foreground for each start. It handles only SET_DOWNLOADED, applying three edits
 * to a cache map and saving it. The local broadcast reports SAVED, ERROR or CANCELLED.
 */
package com.branerix.souidane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded and pinned at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and saves that file.
 * The result carries all extras of the request; missing extras give CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.branerix.souidane.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.branerix.souidane.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.branerix.souidane.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.branerix.souidane.extra.KEY";
    private static final String EXTRA_PATH = "com.branerix.souidane.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane.extra.ERROR_MESSAGE";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request before super queues it, so the save happens while the
        // service is in the foreground.
        CacheSupport.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(BROADCAST_PREFIX + "CANCELLED");
        // Copies every request extra into the reply, so the receiver gets the filename, key and
        // path back.
        result.putExtras(intent);
        // All three values must be non-empty; otherwise the reply stays CANCELLED and nothing is
        // written.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // A map loaded here is used for this save only and is not registered with
                        // AudioCacheService.
                        map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts an empty map; any other IOException reaches
                        // the outer catch and reports ERROR.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Path, pin and status go in as three separate change calls; each call spares this
                // key from trimming, and once the entry is pinned it can never be evicted.
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The map is saved whichever of the three sources it came from.
                map.save(this, filename);
                result.setAction(BROADCAST_PREFIX + "SAVED");
            } catch (IOException | JSONException e) {
                result.setAction(BROADCAST_PREFIX + "ERROR");
                result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
