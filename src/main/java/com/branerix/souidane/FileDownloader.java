/*
 * Runs as a started service that takes download and cancel requests as intents and reports each
 * outcome as a local broadcast carrying the request's extras. Requests run one after another on a
 * single worker thread. A map of queued requests, the URI in progress and a cancel flag, all
 * guarded by one lock, let a cancel arriving on the main thread find a request wherever it is.
 * fetch claims a queued request and transfer streams the body into a ".part" file; fetch then
 * renames that file and sends DOWNLOADING, PROGRESS and one final DOWNLOADED, ERROR or CANCELLED.
 * A main-thread count of pending tasks decides when the service stops itself.
 */
package com.branerix.souidane;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time into a ".part" file that is renamed to TO_PATH once complete.
 * CANCEL removes a queued download at once and stops a running one at its next read; a cancel for
 * a download this instance does not know is answered with CANCELLED as well, unless it already
 * finished here.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.branerix.souidane.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.branerix.souidane.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.branerix.souidane.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.branerix.souidane.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.branerix.souidane.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.branerix.souidane.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.branerix.souidane.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.branerix.souidane.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.branerix.souidane.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PROGRESS_BYTES = "com.branerix.souidane.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.branerix.souidane.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane.extra.ERROR_MESSAGE";
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Object lock = new Object();
    /**
     * Keyed by source URI, so a second request for the same URI replaces the first and only the
     * newest intent is fetched.
     */
    private final Map<String, Intent> queued = new HashMap<String, Intent>();
    /**
     * URIs this instance has downloaded; a later cancel for one of them is ignored instead of
     * being answered with CANCELLED.
     */
    private final Set<String> finished = new HashSet<String>();
    private String runningUri;
    /**
     * Volatile because the main thread sets it while the worker's read loop polls it; fetch resets
     * it each time it claims a request.
     */
    private volatile boolean cancelled;
    private ExecutorService executor;
    private Handler handler;
    /**
     * Read and written only on the main thread, in onStartCommand and in the runnable posted to
     * the main-looper handler, so it needs no lock.
     */
    private int outstanding;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        } else if (intent != null) {
            synchronized (lock) {
                queued.put(intent.getStringExtra(EXTRA_FROM_URI), intent);
            }
            // Each task is counted here and counted down after fetch ends, even if it throws; the
            // last one to finish stops the service with the newest start id seen.
            outstanding++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(intent);
                    } finally {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (--outstanding == 0) {
                                    stopSelf(lastStartId);
                                }
                            }
                        });
                    }
                }
            });
        }
        // A cancel or a null intent that arrives with nothing pending stops the service at once.
        if (outstanding == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends a running read loop at its next check before the executor's thread is interrupted.
        cancelled = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void cancel(Intent intent) {
        String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
        Intent download;
        synchronized (lock) {
            // A queued request is dropped here and reported with its own extras; its worker task
            // later finds it gone and returns without a broadcast.
            download = queued.remove(from_uri);
            if (download == null) {
                // A running request only has its flag set, and fetch sends the CANCELLED broadcast
                // once transfer returns.
                if (from_uri != null && from_uri.equals(runningUri)) {
                    cancelled = true;
                    return;
                }
                if (finished.contains(from_uri)) {
                    return;
                }
            }
        }
        // For a URI that is neither queued, running nor finished, the cancel intent's own extras
        // are echoed back.
        send(result("CANCELLED", download != null ? download : intent));
    }

    private void fetch(Intent intent) {
        String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
        synchronized (lock) {
            // Skips a request that was cancelled while queued or replaced by a newer intent for
            // the same URI; with two requests for one URI, the first task finds the second intent
            // in the map and returns, and the second task downloads.
            if (queued.get(from_uri) != intent) {
                return;
            }
            queued.remove(from_uri);
            runningUri = from_uri;
            cancelled = false;
        }
        String error = null;
        File partial = null;
        // A missing URI or path yields ERROR without a DOWNLOADING broadcast and without any file.
        if (from_uri == null || from_uri.length() == 0 || to_path == null || to_path.length() == 0) {
            error = "No URL or path to download";
        } else {
            send(result("DOWNLOADING", intent));
            partial = new File(to_path + ".part");
            try {
                error = transfer(intent, from_uri, partial);
            } catch (IOException e) {
                error = e.toString();
            }
        }
        boolean wasCancelled;
        // The cancel check and the rename share the lock with cancel(), so a cancel either lands
        // before the rename and yields CANCELLED, or after it, when the URI is in finished and the
        // cancel is ignored.
        synchronized (lock) {
            wasCancelled = cancelled;
            if (!wasCancelled && error == null) {
                File target = new File(to_path);
                // The old target is deleted first because File.renameTo onto an existing file is
                // platform-dependent.
                if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                    error = "Unable to write " + to_path;
                } else {
                    finished.add(from_uri);
                }
            }
            runningUri = null;
        }
        // The part file is removed whenever it will not become the target.
        if (partial != null && (wasCancelled || error != null)) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
        }
        if (wasCancelled) {
            send(result("CANCELLED", intent));
        } else if (error != null) {
            Intent errorIntent = result("ERROR", intent);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
            send(errorIntent);
        } else {
            send(result("DOWNLOADED", intent));
        }
    }

    /**
     * Returns an error message for a refused response, or null once the whole body is in partial
     * or the download was cancelled.
     */
    private String transfer(Intent intent, String from_uri, File partial) throws IOException {
        URLConnection connection = new URL(from_uri).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status outside 200 to 299, such as 304 or 404, ends the download with ERROR
                // before the body is read.
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    return "HTTP " + code + " " + http.getResponseMessage() + ": " + from_uri;
                }
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are stripped before comparing, so "audio/mpeg; charset=utf-8" is
                // matched as "audio/mpeg", ignoring case.
                type = type.split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String mimeType : refused) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            return "Unacceptable content type " + type + ": " + from_uri;
                        }
                    }
                }
            }
            // total stays 0 when Content-Length is absent or not a number, and 0 is what PROGRESS
            // carries as total while the size is unknown.
            long total = 0;
            try {
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    total = Long.parseLong(length.trim());
                }
            } catch (NumberFormatException e) {
                total = 0;
            }
            // The folder is created first so that FileOutputStream can open the part file.
            File parent = partial.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long reported = 0;
            int count;
            // The flag is checked before each read of up to 16384 bytes, so a cancel takes effect
            // after at most one more read or a read timeout.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.uptimeMillis();
                // reported starts at 0 while uptime is far larger, so the first chunk is reported
                // at once and later ones at most every 500 ms.
                if (now - reported >= PROGRESS_INTERVAL_MS) {
                    reported = now;
                    sendProgress(intent, bytes, total);
                }
            }
            if (!cancelled) {
                // One last progress broadcast is sent when the body is complete; without a length
                // the byte count serves as total, so 40000 bytes read gives 40000 of 40000.
                sendProgress(intent, bytes, total > 0 ? total : bytes);
            }
            return null;
        } catch (IOException e) {
            // A read that fails after a cancel is treated as the cancel itself, so fetch reports
            // CANCELLED rather than ERROR.
            if (cancelled) {
                return null;
            }
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void sendProgress(Intent intent, long bytes, long total) {
        Intent progress = result("PROGRESS", intent);
        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        send(progress);
    }

    /**
     * The action is the prefix plus the name, and the request's URI, path, cache file name,
     * autoplay flag and autoplay intent are copied so that receivers can match the broadcast to
     * their request.
     */
    private Intent result(String name, Intent source) {
        Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, source.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, source.getStringExtra(EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_AUTOPLAY, source.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = source.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return result;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
