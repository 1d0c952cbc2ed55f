/*
 * A started and bound Android service that keeps a map from remote audio URLs to local files,
 * hands downloads, cache-file loads and saves to separate services, and follows their progress
 * through local broadcasts. Commands arrive either as intents in onStartCommand or as direct
 * method calls on the instance that onBind wraps. download() marks an item QUEUED and starts
 * FileDownloader, and FileDownloaderReceiver then moves the item through DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR while re-broadcasting those events to the app. The active AudioCacheMap
 * reaches the loader and saver services through the static cacheMaps registry, keyed by cache file
 * name. activeDownloads and pendingUrls decide when the foreground notification is shown and
 * removed, and onCreate must run first because it creates broadcaster and registers the receivers.
 */
package com.branerix.souidane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item methods below all act on whichever map cacheMap holds when they are called, so
 * their results change after setCurrentFile or a merge-and-delete load.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is cacheMap; download() tags each FileDownloader intent
     * with it, and FileDownloaderReceiver compares the tag against it to decide whether a
     * broadcast belongs to the active cache.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcaster;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A non-empty value is a load waiting on the running save: AudioCacheSaverReceiver starts it
     * once that save is saved, cancelled or fails, and startLoader clears it when it starts the
     * same file itself.
     */
    private String queuedFilename = "";
    /**
     * Cache file whose save is running, or empty when none is; set by startSaver, cleared by
     * AudioCacheSaverReceiver, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file whose load is running, or empty when none is; startLoader refuses to start a
     * second load of this same name until a loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * Downloads holding the foreground notification: raised by startForegroundNotification and by
     * DOWNLOADING broadcasts for URLs not yet pending, lowered when one finishes, is cancelled or
     * fails. It is clamped at zero, and reaching zero removes the notification.
     */
    private int activeDownloads;
    /**
     * URLs whose download is in flight; download() returns early for a URL already here. It is
     * null rather than empty, since each receiver sets it to null after removing the last URL, and
     * isPending allows for that.
     */
    private Set<String> pendingUrls;
    /**
     * When non-null, also told of every status change, after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener externalListener;

    /**
     * File already in cache.
     * Broadcast sent with:
     *
     * extra.FROM_URI - url of the file
     * extra.TO_PATH - local file path of the cached file
     */
    private static final String ALREADY_IN_CACHE = "com.branerix.souidane" + ".AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Cache file load or save cancelled
     * Broadcast sent with:
     *
     * extra.FILENAME - name of cache file
     */
    private static final String CANCELLED = "com.branerix.souidane" + ".AudioCache.broadcast.CANCELLED";

    /**
     * Cached file has been deleted
     * Broadcast sent with:
     *
     * extra.FROM_URI - url of file deleted
     * extra.TO_PATH - local file path of deleted file
     */
    private static final String DELETED = "com.branerix.souidane" + ".AudioCache.broadcast.DELETED";

    /**
     * File is being downloaded
     * Broadcast sent with:
     *
     * extra.FROM_URI - url of file being downloaded
     * extra.TO_PATH - local file path of file being downloaded
     */
    private static final String DOWNLOADING = "com.branerix.souidane" + ".AudioCache.broadcast.DOWNLOADING";

    /**
     * File completely downloaded
     * Broadcast sent with:
     *
     * extra.FROM_URI - url of file downloaded
     * extra.TO_PATH - local file path of downloaded file
     */
    private static final String DOWNLOADED = "com.branerix.souidane" + ".AudioCache.broadcast.DOWNLOADED";

    /**
     * Error
     * Broadcast sent with:
     *
     * extra.FILE - file the error refers to
     * extra.ERROR_MESSAGE - (optional) error message
     */
    private static final String ERROR = "com.branerix.souidane" + ".AudioCache.broadcast.ERROR";

    /**
     * Cache file loaded
     * Broadcast sent with:
     *
     * extra.FILENAME - name of cache file
     */
    private static final String LOADED = "com.branerix.souidane" + ".AudioCache.broadcast.LOADED";

    /**
     * Cache file saved
     * Broadcast sent with:
     *
     * extra.FILENAME - name of cache file
     */
    private static final String SAVED = "com.branerix.souidane" + ".AudioCache.broadcast.SAVED";

    /**
     * Cache entry status has been updated
     * Broadcast sent with:
     *
     * extra.STATUS - name of the new status
     * extra.FILE - url of the cache entry
     */
    private static final String STATUS_CHANGE = "com.branerix.souidane" + ".AudioCache.broadcast.STATUS_CHANGE";

    /**
     * onStartCommand compares whole action strings, so an intent must carry this prefix plus the
     * exact suffix to be handled.
     */
    private static final String ACTION_PREFIX = "com.branerix.souidane" + ".AudioCache.action.";

    /**
     * Delete an existing cached item and file
     * Extras:
     *
     * extra.FROM_URI - url of file to be deleted
     */
    private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    /**
     * Download and store a file in the cache
     * Extras:
     *
     * extra.FROM_URI - url of file to be downloaded
     * extra.OVERWRITE - set to true to download even if already exists in cache
     * extra.AUTOPLAY - set to true to send extra.AUTOPLAY_INTENT once downloaded
     * extra.AUTOPLAY_INTENT - (optional) PendingIntent to send once downloaded
     */
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";

    /**
     * Load cache file
     * Extras:
     *
     * extra.FILENAME - name of cache file to load
     */
    private static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";

    /**
     * Save cache file
     * Extras:
     *
     * extra.FILENAME - name of cache file
     * extra.ONLY_IF_CHANGED - set to true to save only if there are unsaved changes
     */
    private static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";

    /**
     * Start service
     * No extras required.
     */
    private static final String ACTION_START = ACTION_PREFIX + "START";

    /**
     * Set a property of a specific cache entry (accepted but currently ignored)
     */
    private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

    /**
     * Time at which a download was requested
     */
    private static final String EXTRA_TIMESTAMP = "com.branerix.souidane" + ".extra.TIMESTAMP";

    /**
     * Name of a cache item's status
     */
    private static final String EXTRA_STATUS = "com.branerix.souidane" + ".extra.STATUS";

    /**
     * (Optional) PendingIntent sent once an autoplay download is complete
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.branerix.souidane" + ".extra.AUTOPLAY_INTENT";

    /**
     * Boolean set on the FileDownloader intent and read back from its DOWNLOADED broadcast and
     * from the updater's SAVED broadcast, to decide whether the autoplay PendingIntent is sent.
     */
    private static final String EXTRA_AUTOPLAY = "com.branerix.souidane" + ".extra.AUTOPLAY";

    /**
     * Error message text
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane" + ".extra.ERROR_MESSAGE";

    /**
     * Cache file name the download was started under; FileDownloaderReceiver compares it with
     * currentFilename to tell downloads of the active cache from others.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.branerix.souidane" + ".extra.AUDIO_CACHE_FILENAME";

    /**
     * Carries the cache file name to the loader and saver services and back in their broadcasts,
     * and out to the app in LOADED, SAVED and CANCELLED.
     */
    private static final String EXTRA_FILENAME = "com.branerix.souidane" + ".extra.FILENAME";

    /**
     * URL an error or status change refers to; broadcastError sends it empty when no single URL
     * applies.
     */
    private static final String EXTRA_FILE = "com.branerix.souidane" + ".extra.FILE";

    /**
     * Remote URL of an item, which is also its key in cacheMap and in pendingUrls.
     */
    private static final String EXTRA_FROM_URI = "com.branerix.souidane" + ".extra.FROM_URI";

    /**
     * Local file path where an item is or will be stored.
     */
    private static final String EXTRA_TO_PATH = "com.branerix.souidane" + ".extra.TO_PATH";

    /**
     * download() always sends false to FileDownloader, since the overwrite decision has already
     * been made before the intent is built.
     */
    private static final String EXTRA_OVERWRITE = "com.branerix.souidane" + ".extra.OVERWRITE";

    // A map to associate each cache file name to an AudioCacheMap object
    private static Map<String, AudioCacheMap> cacheMaps;
    // Last time the active cache was changed
    private long lastUpdateTime;
    // Last time the active cache was saved
    private long lastSavedTime;
    // Time at which the running save started
    private long saveStartTime;
    /**
     * Handed to every map this service makes active; a successful deletion becomes a DELETED
     * broadcast and a failed one an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String from_uri, String to_path, boolean success) {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };
    /**
     * The map that all item reads and writes go to; it is replaced by setCurrentFile and by a
     * merge-and-delete load, and set to null in onDestroy, after which the item methods do
     * nothing.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached to the active map so that every status change made through it reaches the app and
     * marks the cache as changed.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromURI, CacheItem.Status status) {
            // Stamping the time makes hasUnsavedChanges true, so the next saveCurrent, for example
            // when the last download ends, starts a save.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromURI);
            broadcaster.sendBroadcast(intent);
            // Also forward the event to an external listener if attached
            if (externalListener != null) {
                externalListener.onStatusChanged(fromURI, status);
            }
        }
    };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more download and posts the notification under one fixed id, so repeated calls
     * update a single notification instead of adding more. Each call is balanced by exactly one
     * decrement, made either by endForegroundNotification or by a receiver when that download
     * ends.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of a download() call that started nothing.
     */
    private void endForegroundNotification() {
        // The clamp absorbs an extra decrement: with the count at 0 a call gives -1, which is
        // reset to 0 and still removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * A null or empty name is ignored, and a null cache removes the entry rather than storing it;
     * both checks matter because ConcurrentHashMap rejects null keys and values. The registry is
     * created on first use and is shared by every instance, since it is static.
     */
    public static void registerCacheMap(String currentFilename, AudioCacheMap cache) {
        if (currentFilename != null && currentFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(currentFilename, cache);
                } else {
                    cacheMaps.remove(currentFilename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes under "notfound_" plus the name in the private
     * preferences file "AudioCacheService"; an empty name or a name never marked gives false. The
     * name must not be null, because its length is read first.
     */
    static boolean wasNotFound(Context context, String filename){
        boolean notFound = false;
        if (filename.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null){
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return notFound;
    }

    /**
     * Null and empty names are skipped. apply() writes to disk in the background but updates the
     * in-memory preferences at once, so a later wasNotFound in this process sees the flag straight
     * away.
     */
    private static void markNotFound(Context context, String filename){
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, so that service can
     * fetch the same map through getCacheMap using the name in its intent. A request for a file
     * already being saved is dropped, not queued; a different file replaces savingFilename, so
     * only the newest save's broadcasts are then handled.
     */
    private void startSaver(String currentFilename, AudioCacheMap cache) {
        if (currentFilename != null && currentFilename.length() > 0 && cache != null) {
            if (!currentFilename.equals(savingFilename)) {
                // Start the saver service for this cache file
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Make the cache map available for saving
                registerCacheMap(currentFilename, cache);
                saveIntent.putExtra(EXTRA_FILENAME, currentFilename);
                savingFilename = currentFilename;
                // Recorded before the save starts, and copied into lastSavedTime when SAVED
                // arrives, so changes made while the save runs still count as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String currentFilename) {
        AudioCacheMap map = null;
        if (currentFilename != null && currentFilename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(currentFilename);
        }
        return map;
    }

    /**
     * The stored file of from_uri in any registered cache, or null when none holds it.
     */
    static String getCachedPath(String from_uri) {
        // Registry iteration order is not defined, so when two maps hold the URL either one's path
        // may be returned. An entry whose file no longer exists on disk is passed over.
        if (cacheMaps != null && from_uri != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.isCached(from_uri) && new File(map.getPath(from_uri)).exists()) {
                    return map.getPath(from_uri);
                }
            }
        }
        return null;
    }

    /**
     * Starts a save only when a status change is newer than the start of the last completed save;
     * called when the download count drains to zero and in onDestroy.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download() instead of starting a download when the file is already stored.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * lastSavedTime is the time the save that SAVED reports started, so changes made while it ran
     * still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * A single builder is created on first use and reused, so the first notification from
     * download() and the progress updates from FileDownloaderReceiver share one title, icon and
     * channel; the "audio_cache" channel itself is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL already present changes nothing, because a set is used; the set is recreated
     * here because the receivers drop it to null when it empties.
     */
    private void addPendingUrl(String fromURI) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromURI);
    }

    /**
     * This and the setters below pass straight through to the active map and do nothing once
     * onDestroy has set cacheMap to null.
     */
    final public void setItemValue(String fromURI, int bytesFetchedInc) {
        if (cacheMap != null) {
            cacheMap.setValue(fromURI, bytesFetchedInc);
        }
    }

    public final void setItemPinned(String from_uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(from_uri, pinned);
        }
    }

    public final void updateItem(String from_uri, int value, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.update(from_uri, value, status);
        }
    }

    public final void setItemStatus(String from_uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from_uri, status);
        }
    }

    /**
     * Saves whether or not anything changed; ACTION_SAVE_CACHE checks for changes first only when
     * ONLY_IF_CHANGED is set. A null or empty name makes startSaver do nothing.
     */
    final void saveCache(String currentFilename) {
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Sent both for downloads into the active cache and, through AudioCacheUpdaterReceiver, for
     * downloads recorded by the updater service.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Has two paths: with no map registered under the name, a fresh empty map becomes active, is
     * registered and a load starts; with one registered, that map is adopted and given this
     * service's listeners. The loader's LOADED broadcast calls back here with createNew true,
     * which is how the loaded map replaces the empty one.
     */
    final void setCurrentFile(String filename, boolean createNew) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // When the registered map differs from the active one, the active map is passed to
            // mergeFrom on the registered map, so items added while the load ran are handed over;
            // if it is the active map itself, nothing is merged.
            if (createNew && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both paths, so LOADED for this name is accepted by AudioCacheLoaderReceiver.
        currentFilename = filename;
    }

    /**
     * A null or empty name, or the name already loading, starts nothing. loadingFilename is
     * cleared by the non-merge LOADED handler and by the CANCELLED, FILE_NOT_FOUND and ERROR
     * handlers when they match it.
     */
    final void startLoader(String currentFilename) {
        if (currentFilename != null && currentFilename.length() > 0 && !currentFilename.equals(loadingFilename)) {
            // Start the loader service for this cache file
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, currentFilename);
            loadingFilename = currentFilename; // ensure we don't get duplicate/overlapping loads
            startService(loadIntent);
            // A load started here for the queued file also satisfies the queue, so the saver
            // receiver will not start it a second time.
            if (currentFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Returns true when the URL is already pending, is already stored, or a download was started;
     * returns false for a null or empty URL, after onDestroy, or when storage is not available.
     * The notification is counted first and taken back with endForegroundNotification on each path
     * that starts nothing, so the count stays balanced.
     */
    final public boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An in-flight URL returns before counting, so asking twice for the same file neither
        // starts a second download nor adds a second count.
        if (isPending(from_uri)) {
            return true;
        }

        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // With overwrite set, or when the map lists the item but its file is gone, this check
            // is passed over and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(from_uri)) {
                String saveAs = cacheMap.getPath(from_uri);
                File checkFile = new File(saveAs);
                if (checkFile.exists()) {
                    // File already in cache
                    cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, saveAs);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                    endForegroundNotification();
                    return true;
                }
            }
            // The status is set to QUEUED only once storage is known to be available, so a failed
            // request leaves the item's status unchanged.
            if (CacheSupport.isStorageAvailable()) {
                cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                // Make sure the cache directory exists
                File cacheDir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
                // The path is recorded in the map before FileDownloader starts, and the intent
                // reads it back from the map so both use the same value.
                String saveAs = cacheMap.createPath(from_uri);
                cacheMap.setPath(from_uri, saveAs);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
                // Asks FileDownloader for audio content and, below, names text/html as an
                // unacceptable MIME type for this download.
                downloadIntent.putExtra("com.branerix.souidane.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file active now; if another file becomes active
                // before it ends, FileDownloaderReceiver hands the result to AudioCacheUpdater
                // instead.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Any overwrite has already been decided above, so FileDownloader is never asked
                // to overwrite on its own.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mime_types = new ArrayList<String>();
                mime_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.branerix.souidane.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                startService(downloadIntent);
                // Track this download as active
                addPendingUrl(from_uri);
                return true;
            }
        }
        // Reached for a null or empty URL, a destroyed service, or no storage; the count from the
        // top is taken back before false is returned.
        endForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared cacheMap.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A null URL, or no pending set at all, counts as not pending.
     */
    final boolean isPending(String from_uri) {
        return pendingUrls != null && from_uri != null && pendingUrls.contains(from_uri);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because statusListener, every broadcast helper and each receiver
        // registration below use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels only exist from Android O, and the channel must be there before
        // startForeground posts on "audio_cache"; it is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map, or one that is the shared AudioCacheMap.EMPTY instance, is replaced with a
        // fresh map of the default size before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Create with default parameters if not previously loaded
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // From here on every status change on the active map stamps lastUpdateTime and is
        // broadcast as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null and unregistered in onDestroy,
        // so repeated setup never registers one receiver twice; each filter also needs
        // CATEGORY_DEFAULT, because the services' broadcasts carry that category.
        if (downloaderReceiver == null) {
            // Make sure we get notified about file downloads
            IntentFilter filter = new IntentFilter("com.branerix.souidane.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.branerix.souidane.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.branerix.souidane.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.branerix.souidane.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.branerix.souidane.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // savingFilename starts empty here so that the first startSaver for any file is not
        // blocked.
        if (saverReceiver == null) {
            // Make sure we get notified about cache saves
            IntentFilter filter = new IntentFilter("com.branerix.souidane.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.branerix.souidane.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.branerix.souidane.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        // loadingFilename starts empty so that the first startLoader for any file is not blocked.
        if (loaderReceiver == null) {
            // Make sure we get notified about cache loads
            IntentFilter filter = new IntentFilter("com.branerix.souidane.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.branerix.souidane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.branerix.souidane.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.branerix.souidane.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Listens for results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends to
        // AudioCacheUpdater for downloads of other cache files.
        if (updaterReceiver == null) {
            // Make sure we get notified about cache updates
            IntentFilter filter = new IntentFilter("com.branerix.souidane.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.branerix.souidane.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.branerix.souidane.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Reports a removed file, both for deletions made by deleteCachedFile and for those made by an
     * AudioCacheMap.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Returns true whenever the URL is cached in the active map, even if the path is empty or the
     * deletion later fails; the outcome of the deletion arrives later as a DELETED or ERROR
     * broadcast. It returns false for a null or empty URL, after onDestroy, without storage, or
     * for an item that is not cached.
     */
    public final boolean deleteCachedFile(final String from_uri) {
        boolean result = false;
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            if (CacheSupport.isStorageAvailable()) {
                if (cacheMap.isCached(from_uri)) {
                    final String path = cacheMap.getPath(from_uri);
                    // The task can end after onDestroy has cleared cacheMap.
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {
                        File check = new File(path);
                        // A file that is already gone is unpinned and reset to READY at once, with
                        // no DELETED broadcast and no background task.
                        if (!check.exists()) {
                            cacheMap.setPinned(from_uri, false);
                            cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                        } else {
                            // The deletion runs in FileDeleteTask and the callback runs later,
                            // which is why it uses the captured map and path rather than the
                            // fields.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        map.setPinned(from_uri, false);
                                        map.setStatus(from_uri, CacheItem.Status.READY);
                                        broadcastDeleted(from_uri, path);
                                    } else {
                                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                    }
                    // Set for any cached item, including one whose path is null or empty and was
                    // left untouched.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null once the service is destroyed.
     */
    public final CacheItem getItem(String from_uri) {
        CacheItem result = CacheItem.empty();
        if (cacheMap != null) {
            result = cacheMap.getItem(from_uri);
        }
        return result;
    }

    /**
     * Returns false once the service is destroyed; the same holds for isCached below.
     */
    public final boolean hasItem(String from_uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(from_uri);
        }
        return result;
    }

    public final boolean isCached(String from_uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(from_uri);
        }
        return result;
    }

    /**
     * Returns an empty string after onDestroy, or whatever the map returns for an unknown URL.
     */
    public final String getItemPath(String from_uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(from_uri);
        }
        return result;
    }

    /**
     * Takes a file name, not a URL, and passes it to the map's getName; it returns an empty string
     * after onDestroy.
     */
    public final String getItemName(String filename) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getName(filename);
        }
        return result;
    }

    /**
     * Used for loader and saver failures, where no URL applies, so FILE is empty and no message is
     * attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it names the URL and attaches a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-and-delete load; in the merge case the name is
     * that of the merged file, not currentFilename.
     */
    final void broadcastLoaded(String currentFilename) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, currentFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so the app cannot tell from this broadcast whether
     * a load or a save was cancelled.
     */
    final void broadcastCancelled(String currentFilename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, currentFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The receivers are removed before the final save, so that save's SAVED broadcast is not
     * handled here and lastSavedTime is not updated. saveCurrent must run before cacheMap is set
     * to null, because startSaver registers the current map for the saver service to read.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the save below start even if an earlier save of the
            // same file is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            // The map can stay reachable through the static registry after this service is gone;
            // clearing its listeners stops it from calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the exact action string, so the intent and its action must not be null; an
     * unknown action is ignored. START_NOT_STICKY means Android does not recreate the service with
     * a null intent after killing it, unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command_action = intent.getAction();
        if (command_action.equals(ACTION_START)) {
            // Do nothing
        } else if (command_action.equals(ACTION_SAVE_CACHE)) {
            // A local that shadows the field of the same name. With no name given, the active file
            // is used: SAVE_CACHE without FILENAME while currentFilename is "a" saves "a".
            String savingFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((savingFilename == null || savingFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                savingFilename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.branerix.souidane.extra.ONLY_IF_CHANGED", false);
            // Save unless only requested for changes and nothing changed
            boolean proceed = !onlyIfChanged || hasUnsavedChanges();
            if (proceed) {
                saveCache(savingFilename);
            }
        } else if (command_action.equals(ACTION_LOAD_CACHE)) {
            // Also a local that shadows the field; an empty name falls back to currentFilename,
            // and if both are empty, startLoader does nothing.
            String loadingFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadingFilename == null || loadingFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                loadingFilename = currentFilename;
            }
            startLoader(loadingFilename);
        } else if (command_action.equals(ACTION_SET_ITEM)) {
            // Not handled
        } else if (command_action.equals(ACTION_DOWNLOAD)) {
            // The autoplay extra is read as a PendingIntent; a missing one is null, and download()
            // then sends nothing on completion.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (command_action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each bind returns a new binder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After unbinding from the activity clients, allow rebinding
        // to take place and for onRebind() to be called instead of
        // a fresh call to onBind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent start_intent) {
        super.onTaskRemoved(start_intent);
    }

    /**
     * Handles the three outcomes of an AudioCacheSaver run in the same way: only the file in
     * savingFilename is acted on, it is cleared, and a queued load is then started. Broadcasts for
     * any other name, such as a save that was superseded, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.branerix.souidane.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only handle the file currently being saved
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time, not the current time, is recorded: change at 100,
                    // save starts at 200, change at 250, SAVED at 300 gives lastSavedTime 200 <
                    // 250, so the cache is still unsaved.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Start any queued file load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load waits until now, so that it starts only after the
                        // running save has ended.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only handle the file currently being saved
                if (filename != null && filename.equals(savingFilename)) {
                    // Save cancelled
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Start any queued file load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only handle the file currently being saved
                if (filename != null && filename.equals(savingFilename)) {
                    // Save error
                    broadcastError();
                    savingFilename = "";
                    // Start any queued file load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal LOADED for the current file installs the loaded map through
     * setCurrentFile. A MERGE_AND_DELETE LOADED for another file folds the active map into that
     * file's map, deletes the old file, and keeps the result under currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.branerix.souidane.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Trace: with currentFilename "new" and a LOADED for "old", the map registered
                    // under "old" is given the listeners, passed the active map through mergeFrom,
                    // made active and registered under "new"; then "old.dat" is deleted, flagged
                    // not found and dropped from the registry. Nothing happens if "old" equals
                    // currentFilename or no map is registered for it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.branerix.souidane.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the active one and delete its file
                        AudioCacheMap map = filename.equals(currentFilename) ? null : getCacheMap(filename);
                        // The merge path does not clear loadingFilename.
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // Re-registering under the current name means the next save of
                            // currentFilename writes out the merged map.
                            registerCacheMap(currentFilename, cacheMap);
                            File oldFile = getFileStreamPath(filename);
                            final String path = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Result is ignored
                                    }
                                });
                                task.execute(path);
                            }
                            // From now on wasNotFound reports this file as not found.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Marks the merged result as unsaved, so the next saveCurrent writes
                            // it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The loaded map is expected under this name in the registry; createNew
                        // makes setCurrentFile merge in the placeholder map that was active while
                        // the load ran.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping the change makes the merged items count as unsaved, so they are
                        // written out on the next saveCurrent.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // A cancellation is acted on only for the file now loading, so a late broadcast
                // from an older load cannot clear a newer one.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only handle the file currently being loaded
                if (filename != null && filename.equals(loadingFilename)) {
                    // Load cancelled
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.branerix.souidane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // In merge mode a missing file is only flagged, with no error broadcast; otherwise
                // it counts as a load error for the file now loading.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.branerix.souidane.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only handle the file currently being loaded
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Load error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.branerix.souidane.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without any broadcast, and loadingFilename
                // stays as it was.
                if (!mergeAndDelete) {
                    // Only handle the file currently being loaded
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Load error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader events to the active map. A broadcast is handled when it is tagged
     * with the current cache file, or when its URL is an item in the active map even though the
     * tag differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag counts as not active, so only URLs already in the active map are then
            // handled.
            boolean active = filename != null && filename.equals(currentFilename);
            if ("com.branerix.souidane.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    // Only handle downloads for the active cache or items in it
                    if (active || cacheMap.hasItem(from_uri)) {
                        // Marks the item DOWNLOADING, which reaches the app as STATUS_CHANGE
                        // through statusListener if the map reports it, and then as DOWNLOADING
                        // below.
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                        // Adds the URL so its completion, cancellation or error is counted against
                        // activeDownloads even if it was not requested through download(); such a
                        // download is counted here.
                        if (!isPending(from_uri)) {
                            // The pending check must come before addPendingUrl below; a URL
                            // started by download() already has its count and must not be counted
                            // twice.
                            activeDownloads++;
                        }
                        addPendingUrl(from_uri);
                        // Notify app that a download is in progress
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, from_uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, to_path);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.branerix.souidane.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    // Set when the download belongs to the active cache or names one of its items;
                    // only then is the active map changed.
                    boolean tracked = active || cacheMap.hasItem(from_uri);
                    if (tracked) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED; deleteCachedFile
                        // clears the pin again.
                        cacheMap.setPinned(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // Must be worked out before the URL is removed from pendingUrls below,
                        // since isPending would then return false.
                        boolean deactivate = active || isPending(from_uri);
                        // Stop tracking this download
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Notify app in all cases
                        broadcastDownloaded(from_uri, to_path);
                        // Only a download that holds a count releases one; reaching zero saves any
                        // changes and removes the notification.
                        if (deactivate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                // Hide notification
                                stopForeground(true);
                            }
                        }
                    }
                    // Set when the download was tagged with another cache file, for example after
                    // setCurrentFile switched files while it ran. AudioCacheUpdater records the
                    // download in that file, and its broadcasts come back to
                    // AudioCacheUpdaterReceiver.
                    if (!active) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() &&
                                to_path != null && !to_path.isEmpty()) {
                            // An explicit intent for AudioCacheUpdater that copies every extra of
                            // the DOWNLOADED broadcast and adds the cache file name, KEY and PATH.
                            Intent setIntent = new Intent("com.branerix.souidane.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setIntent.putExtras(intent.getExtras());
                            }
                            setIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            if (tracked) {
                                // Autoplay was already sent above.
                                setIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                            // KEY and PATH are the extras that AudioCacheUpdaterReceiver reads
                            // back from the updater's broadcasts.
                            setIntent.putExtra("com.branerix.souidane.extra.KEY", from_uri);
                            setIntent.putExtra("com.branerix.souidane.extra.PATH", to_path);
                            // Let the updater service record the download in its own cache file
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            } else if ("com.branerix.souidane.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    boolean tracked = active || cacheMap.hasItem(from_uri);
                    if (tracked) {
                        // Missing byte counts read as 0.
                        long progressBytes = intent.getLongExtra("com.branerix.souidane.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.branerix.souidane.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the part after the last separator: "/a/b/song.mp3" gives
                        // "song.mp3", a backslash is tried only when there is no slash, and a path
                        // with neither is used whole.
                        String filepart = "";
                        if (to_path != null) {
                            int slash = to_path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = to_path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filepart = to_path.substring(slash + 1);
                            } else {
                                filepart = to_path;
                            }
                        }
                        // The byte counts are cast to int for setProgress, and the bar is shown as
                        // determinate.
                        Notification notification =
                                getNotificationBuilder().setContentText(filepart).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posts under the same id as startForeground, so the foreground
                        // notification itself is updated rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.branerix.souidane.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    boolean tracked = active || cacheMap.hasItem(from_uri);
                    if (tracked) {
                        // The cancelled status is always written for a tracked URL, but the count
                        // is released only when the URL holds one.
                        cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                        // Mirrors the DOWNLOADED handler: the pending state is read before the URL
                        // is removed.
                        boolean deactivate = active || isPending(from_uri);
                        if (deactivate) {
                            // Stop tracking this download
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                // Hide notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.branerix.souidane.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (from_uri != null && from_uri.length() > 0) {
                    boolean tracked = active || cacheMap.hasItem(from_uri);
                    if (tracked) {
                        // An error first sets the item's status, then reaches the app as an ERROR
                        // broadcast naming the URL.
                        cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
                        // Forward the error message (if there is one)
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from FileDownloader is forwarded with the URL; without one,
                        // broadcastError sends an ERROR with an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, from_uri);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release as for a cancellation: only a URL that holds a count takes
                        // one back, and reaching zero saves and removes the notification.
                        if (active || isPending(from_uri)) {
                            // Stop tracking this download
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                // Hide notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater results, keyed by the URL it sent as KEY. SAVED always broadcasts
     * DOWNLOADED, while SAVED, CANCELLED and ERROR release a count only for a URL still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.branerix.souidane.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.branerix.souidane.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to_path = intent.getStringExtra("com.branerix.souidane.extra.PATH");
                    // AUTOPLAY is still true here only when FileDownloaderReceiver left it alone,
                    // that is, when the download was not tracked there and so no autoplay was sent
                    // yet.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // A URL started by download() under an earlier cache file is still pending
                    // here, so its count is released now.
                    boolean deactivate = isPending(key);
                    if (deactivate) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // Hide notification
                            stopForeground(true);
                        }
                    } else {
                        // An untracked or already released URL gets only the DOWNLOADED broadcast.
                        broadcastDownloaded(key, to_path);
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.branerix.souidane.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and failure send nothing to the app; they only release the
                    // count of a URL that is still pending.
                    boolean deactivate = isPending(key);
                    if (deactivate) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // Hide notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.branerix.souidane.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.branerix.souidane.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean deactivate = isPending(key);
                    if (deactivate) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // Hide notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
