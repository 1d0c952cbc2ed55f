/*
 * IntentService that writes a registered cache map to its app file on a worker thread. It reports
 * SAVED, ERROR with the exception text, or CANCELLED as a local broadcast that carries the
 * filename. Each start request first puts the service in the foreground through CacheSupport.
 */
package com.branerix.souidane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name. Nothing registered
 * under the name gives CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.branerix.souidane.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.branerix.souidane.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane.extra.ERROR_MESSAGE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, before super queues the intent for onHandleIntent, so the
        // service is already in the foreground when the save begins.
        CacheSupport.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under the name, the result stays CANCELLED and the file is left
        // untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent(BROADCAST_PREFIX + "CANCELLED");
        if (map != null) {
            try {
                // save writes a temporary file and renames it, so a failed save keeps the last
                // good file.
                map.save(this, filename);
                result.setAction(BROADCAST_PREFIX + "SAVED");
            } catch (IOException | JSONException e) {
                result.setAction(BROADCAST_PREFIX + "ERROR");
                result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
