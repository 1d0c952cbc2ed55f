/*
 * IntentService that, on its worker thread, reads a saved cache map from an app file and registers
 * it with AudioCacheService. It reports the outcome as a local broadcast whose action is
 * BROADCAST_PREFIX followed by LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. The reply echoes the
 * filename and the MERGE_AND_DELETE flag of the request, so the receiver knows which map arrived
 * and what was asked for it.
 */
package com.branerix.souidane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name. A
 * missing name gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.branerix.souidane.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.branerix.souidane.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.branerix.souidane.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane.extra.ERROR_MESSAGE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The action starts as CANCELLED and is replaced only when a non-empty filename was given.
        Intent result = new Intent(BROADCAST_PREFIX + "CANCELLED");
        if (filename != null && filename.length() > 0) {
            try {
                // Registration runs only after load has returned, so a failed read registers
                // nothing.
                AudioCacheService.registerCacheMap(filename,
                        AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize()));
                result.setAction(BROADCAST_PREFIX + "LOADED");
            } catch (FileNotFoundException e) {
                result.setAction(BROADCAST_PREFIX + "FILE_NOT_FOUND");
            } catch (IOException | JSONException e) {
                result.setAction(BROADCAST_PREFIX + "ERROR");
                result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
        }
        // With CATEGORY_DEFAULT added, only receivers whose filters declare that category match
        // the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request did not carry it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
