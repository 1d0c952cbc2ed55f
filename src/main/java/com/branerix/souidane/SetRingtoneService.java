/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent checks the
 * item and sound type, fills in the media store columns and opens the track through openTrack. On
 * Android Q and later it hands the stream to insertAndCopy, and on older versions to
 * copyAndInsert. Both return the media store URI of the copy, which then becomes the default sound
 * for the type, and both remove any existing row for the same file before inserting, so that
 * repeating a request leaves no duplicate. Each non-null intent ends with one local broadcast that
 * carries the requested type.
 */
package com.branerix.souidane;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store as that kind of sound and makes it the default for its type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The first three names are the intent extras a caller fills in. The last two are the actions
     * of the result broadcast.
     */
    public static final String AUDIO_ITEM_EXTRA = "com.branerix.souidane.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER_EXTRA = "com.branerix.souidane.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE_EXTRA = "com.branerix.souidane.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET_BROADCAST = "com.branerix.souidane.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR_BROADCAST = "com.branerix.souidane.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService worker thread, so the network and file work here does not block
     * the main thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // An IntentService can be handed a null intent, for example when the system restarts it.
        // Nothing is done and no broadcast is sent.
        if (intent == null)
            return;
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        final String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        // A missing extra gives -1, for which getDirectoryForType returns null, so the request is
        // reported as an error.
        final int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, -1);
        final String dirName = getDirectoryForType(type);
        boolean done = false;
        // Live streams have no end, so they can never be copied to a file. Any missing piece skips
        // the copy and leads straight to the error broadcast.
        if (item != null && item.path != null && item.type != null && !item.type.isLiveStream() && dirName != null) {
            final String name = AudioItem.getFileName(item.path);
            final ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name taken from the item's path.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
            // At most one of the three flags is true, because type is compared against three
            // distinct constants. IS_MUSIC is cleared so the copy stays out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            try (final InputStream in = openTrack(item, folder)) {
                // RELATIVE_PATH and IS_PENDING exist only from Q on, so older versions write the
                // public file directly and register its DATA path afterwards.
                final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? insertAndCopy(in, dirName, name, values) : copyAndInsert(in, dirName, name, values);
                // A null URI means the media store refused the insert, and the result stays an
                // error.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (final IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.path + " as sound type " + type, e);
            }
        }
        // CATEGORY_DEFAULT is added so that receivers whose filter lists that category match the
        // broadcast.
        final Intent result = new Intent(done ? RINGTONE_SET_BROADCAST : ERROR_BROADCAST);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE_EXTRA, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String getDirectoryForType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * For "Tone.MP3" the extension is lowercased to "mp3" and looked up. A name with no dot, an
     * unknown extension or a non-audio type such as text/plain for "a.txt" all fall back to
     * "audio/mpeg".
     */
    private static String getMimeType(final String name) {
        final int dot = name.lastIndexOf('.');
        final String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg";
    }

    /**
     * Assets are looked up under the optional folder: folder "tones" and path "bell.ogg" open
     * "tones/bell.ogg". Non-remote items are read as local files, and remote ones over HTTP.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path);
        if (!item.isRemote())
            return new FileInputStream(item.path);
        final HttpURLConnection connection = (HttpURLConnection)new URL(item.path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Any status other than 200 fails the request, so an error page is never saved as a sound.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.path);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until end of stream. Neither stream is closed here, because the
     * callers own both.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    /**
     * Clears matching rows from the external audio table so that the insert which follows does not
     * add a second row for the same file.
     */
    private void removeEntries(final String selection, final String... args) {
        try {
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, args);
        } catch (final SecurityException e) {
            // An entry this app does not own (or none at all) stays; a new copy gets its own name.
        }
    }

    /**
     * Overwrites any file of the same name in the public directory. A failed copy deletes the
     * partial file before rethrowing. Old rows with the same absolute path are removed before the
     * new row is inserted.
     */
    private Uri copyAndInsert(final InputStream in, final String dirName, final String name, final ContentValues values) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);
        final File file = new File(dir, name);
        try (final OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (final IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        removeEntries(MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Inserts the row first with IS_PENDING set, so other apps do not see the entry while it is
     * written through the resolver's output stream. Any failure deletes the row again. Clearing
     * IS_PENDING at the end publishes the finished copy.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri insertAndCopy(final InputStream in, final String dirName, final String name, final ContentValues values) throws IOException {
        final ContentResolver resolver = getContentResolver();
        // The media store keeps RELATIVE_PATH with a trailing slash, so "Ringtones" becomes
        // "Ringtones/" and the lookup for earlier copies matches stored rows.
        final String relativePath = dirName + "/";
        removeEntries(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI is passed back, and onHandleIntent reports an error without writing anything.
        if (uri == null)
            return null;
        try (final OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null)
                throw new IOException("No output stream for " + uri);
            copy(in, out);
        } catch (final IOException | RuntimeException e) {
            // Deleting the pending row keeps an empty entry from being left in the media store
            // after a failed copy.
            resolver.delete(uri, null, null);
            throw e;
        }
        final ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }
}
