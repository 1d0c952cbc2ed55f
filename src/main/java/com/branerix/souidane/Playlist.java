/*
 * Keeps an ordered list of audio items with a current position, and works out which track comes
 * next or before under the shuffle and repeat modes. Items come from parallel arrays of files,
 * titles, descriptions and types. PlaylistBuilder turns those arrays into a playlist directly,
 * while PlaylistExpander first fills empty entries from the arrays of an earlier expansion.
 * PlaylistLoader writes a playlist's fields to a private JSON file and reads them back, and the
 * loader constructor takes over what was read. Loading and expanding can be cancelled through a
 * volatile state field that their loops check.
 */
package com.branerix.souidane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its shuffle order, repeat mode and current position.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC is the end of a track, and it is the only
     * trigger on which ONE_TRACK repeats.
     */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC, FILE }

    /**
     * Identity used by isSamePlaylist; it may be null, and two playlists with null ids count as
     * the same one.
     */
    String id;
    String name;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    String folder;
    int version = 1;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long lastModified;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices used as the play order in SHUFFLE mode; playOrder rebuilds it
     * when it is null or its length differs from the item count.
     */
    ArrayList<Integer> shuffleOrder;
    /**
     * These are the arrays the items were built from. They are kept so that a later expansion can
     * carry titles, descriptions and types over, and so that save can write them out.
     */
    String[] savedFiles;
    String[] savedTitles;
    String[] savedDescriptions;
    String[] savedTypes;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * A value of -1 means no track is current; otherwise it is set only to an index that is valid
     * at that moment.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Takes over the loaded fields by reference, so this playlist and the loader's share the same
     * items list and arrays. currentIndex starts at -1, and the loader's timestamp is not carried
     * over.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        final Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.source = loaded.source;
        this.folder = loaded.folder;
        this.version = loaded.version;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.lastModified = loaded.lastModified;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.savedFiles = loaded.savedFiles;
        this.savedTitles = loaded.savedTitles;
        this.savedDescriptions = loaded.savedDescriptions;
        this.savedTypes = loaded.savedTypes;
    }

    /**
     * A playlist is expanded in the background and kept in a file when the app has a place to
     * keep it; otherwise it is built in place from the resource arrays.
     */
    static boolean isExpandable(final Context context) {
        // getFilesDir can return null. mkdirs creates the folder when it is missing and returns
        // false if that fails, so the result is true only when a usable folder exists.
        final File dir = context.getFilesDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Playlists share no state between them, so there is nothing to check before two are compared.
     */
    static void validate() {
    }

    /**
     * A null items list counts as empty, so every index check below fails instead of throwing.
     */
    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Compares ids only, so two playlists with equal ids match even when their tracks differ.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getPath(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.path;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored silently. For example, with 3 items setCurrentIndex(3)
     * keeps the old current index.
     */
    public void setCurrentIndex(final int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    /**
     * -1 never matches, even when no track is current, so a row at index -1 is never shown as
     * current.
     */
    public boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Replaces any earlier order with a fresh random permutation of 0 to size-1; with no items the
     * order is empty.
     */
    public void shuffle() {
        final ArrayList<Integer> order = new ArrayList<>();
        for (int n = 0; n < size(); n++)
            order.add(n);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * In SHUFFLE mode the stored list itself is returned, after being regenerated if it is missing
     * or stale (for example 4 items but an order of 3 entries). Otherwise the order 0 to size-1 is
     * built anew on each call.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        final ArrayList<Integer> order = new ArrayList<>();
        for (int n = 0; n < size(); n++)
            order.add(n);
        return order;
    }

    /**
     * Moves to the track that follows the current one in play order and returns its index, or -1
     * when there is none. At the end of a track (AUTOMATIC) ONE_TRACK repeats it; ALL_TRACKS wraps
     * from the last track to the first.
     */
    public int next(final PlaylistTrigger trigger) {
        if (size() == 0)
            return -1;
        // On ONE_TRACK, the end of a track replays it without moving, while a manual skip still
        // moves on.
        if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        final ArrayList<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so the first entry of the play order becomes
        // current.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, for example position 3 in an order of 3: OFF and ONE_TRACK return -1 and
        // leave currentIndex unchanged, while ALL_TRACKS wraps to position 0.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track ALL_TRACKS wraps to the last one; otherwise the first track stays current.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        final ArrayList<Integer> order = playOrder();
        // From position 0 this gives -1. ALL_TRACKS then jumps to the last position, and any other
        // mode stays at position 0. With no current track indexOf is -1, so position is -2 and the
        // first track in play order becomes current.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = (repeatMode == RepeatMode.ALL_TRACKS && order.indexOf(currentIndex) == 0) ? order.size() - 1 : 0;
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Makes one item per file. A titles, descriptions or types array that is null or shorter than
     * files gives "" for the missing entries, and null files gives an empty list.
     */
    static ArrayList<AudioItem> createItems(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
        final ArrayList<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int n = 0; n < files.length; n++) {
                list.add(new AudioItem(files[n], valueAt(titles, n), valueAt(descriptions, n),
                        AudioItem.Type.fromName(valueAt(types, n))));
            }
        }
        return list;
    }

    private static String valueAt(final String[] values, final int index) {
        // Returns "" rather than null for a missing entry, so carryOver treats it as empty.
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Collects settings and track arrays; build then makes a playlist from them. The name defaults
     * to the app's label.
     */
    public static class PlaylistBuilder {
        public enum ExpandState { NONE, EXPANDED }

        String id;
        String name;
        String folder;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        ExpandState expandState = ExpandState.EXPANDED;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(final Context context) {
            this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Each call makes a new playlist with lastModified set to now. The track arrays become its
         * saved arrays by reference, and SHUFFLE mode gets an initial order at once.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = System.currentTimeMillis();
            playlist.items = createItems(files, titles, descriptions, types);
            playlist.savedFiles = files;
            playlist.savedTitles = titles;
            playlist.savedDescriptions = descriptions;
            playlist.savedTypes = types;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist's own fields as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a change to CANCELLED made on another thread is seen by the read loop in
         * load.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Holds the write time read from the file by load; save writes the current time to the
         * file but does not set this field.
         */
        long timestamp;
        /**
         * The playlist that load fills in and save reads; the no-argument constructor starts it
         * empty.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this.playlist = new Playlist();
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the whole file as UTF-8 lines and then parses the text into the playlist's fields.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                // Stops reading early once the state becomes CANCELLED.
                while ((line = reader.readLine()) != null && !isCancelled())
                    text.append(line).append('\n');
            } catch (final IOException e) {
                // If opening or reading fails, the state becomes FAILED and the original exception
                // is passed on.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled load returns without parsing, so the playlist is left untouched and the
            // state stays CANCELLED.
            if (isCancelled())
                return;
            try {
                final JSONObject json = new JSONObject(text.toString());
                // Required keys throw JSONException when absent, and valueOf throws
                // IllegalArgumentException for an unknown name. Both end as an IOException with
                // state FAILED, possibly after some fields have already been overwritten.
                timestamp = json.getLong("timestamp");
                // optString with a null fallback gives null for an absent key. save leaves null
                // values out, because org.json put with null removes the key, so null fields come
                // back as null.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.folder = json.optString("folder", null);
                playlist.version = json.getInt("version");
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.lastModified = json.getLong("lastModified");
                // A fresh list replaces the old items rather than adding to them.
                playlist.items = new ArrayList<>();
                final JSONArray list = json.getJSONArray("items");
                for (int n = 0; n < list.length(); n++) {
                    final JSONObject entry = list.getJSONObject(n);
                    final AudioItem item = new AudioItem(entry.getString("path"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    playlist.items.add(item);
                }
                // shuffleOrder is set only when the file has one; otherwise the playlist keeps
                // whatever order it already had.
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    playlist.shuffleOrder = new ArrayList<>();
                    for (int n = 0; n < order.length(); n++)
                        playlist.shuffleOrder.add(order.getInt(n));
                }
                playlist.savedFiles = toArray(json.optJSONArray("savedFiles"));
                playlist.savedTitles = toArray(json.optJSONArray("savedTitles"));
                playlist.savedDescriptions = toArray(json.optJSONArray("savedDescriptions"));
                playlist.savedTypes = toArray(json.optJSONArray("savedTypes"));
                state = LoadState.FINISHED;
            } catch (final JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Writes all fields as one JSON object to a private file, replacing any earlier content.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                // Records the write time, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", playlist.source.name());
                json.put("folder", playlist.folder);
                json.put("version", playlist.version);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("lastModified", playlist.lastModified);
                final JSONArray list = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("path", item.path);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    list.put(entry);
                }
                json.put("items", list);
                // A null order is left out, which matches load keeping the existing order when the
                // key is absent.
                if (playlist.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("savedFiles", toJson(playlist.savedFiles));
                json.put("savedTitles", toJson(playlist.savedTitles));
                json.put("savedDescriptions", toJson(playlist.savedDescriptions));
                json.put("savedTypes", toJson(playlist.savedTypes));
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.FINISHED;
            } catch (final JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * A null array becomes null, so put drops the key, and toArray turns the absent key back
         * into null.
         */
        private static JSONArray toJson(final String[] values) {
            if (values == null)
                return null;
            final JSONArray array = new JSONArray();
            for (final String value : values)
                array.put(value);
            return array;
        }

        private static String[] toArray(final JSONArray array) throws JSONException {
            if (array == null)
                return null;
            final String[] values = new String[array.length()];
            for (int n = 0; n < values.length; n++)
                values[n] = array.getString(n);
            return values;
        }
    }

    /**
     * Builds a playlist from the resource arrays. An entry whose title, description or type is
     * left empty keeps the value saved for the same file by the previous expansion.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so cancel called from another thread is seen by expand, which checks it before
         * starting and before each entry.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These are the arrays from an earlier expansion. expand takes values from them for
         * entries that are left empty.
         */
        String[] savedFiles;
        String[] savedTitles;
        String[] savedDescriptions;
        String[] savedTypes;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        /**
         * Returns null if cancelled before or during the merge; otherwise it returns a new
         * playlist with default source, shuffle and repeat modes.
         */
        public Playlist expand() {
            if (isCancelled())
                return null;
            state = ExpandState.RUNNING;
            final int count = files == null ? 0 : files.length;
            final String[] mergedTitles = new String[count];
            final String[] mergedDescriptions = new String[count];
            final String[] mergedTypes = new String[count];
            for (int n = 0; n < count; n++) {
                if (isCancelled())
                    return null;
                // Finds the same file among the saved files; when a file appears there more than
                // once, the first match is used.
                final int saved = indexOf(savedFiles, files[n]);
                // For example, with files {a, b}, titles {"", "B"}, savedFiles {a} and savedTitles
                // {"Old A"}, the merged titles are {"Old A", "B"}.
                mergedTitles[n] = carryOver(valueAt(titles, n), savedTitles, saved);
                mergedDescriptions[n] = carryOver(valueAt(descriptions, n), savedDescriptions, saved);
                mergedTypes[n] = carryOver(valueAt(types, n), savedTypes, saved);
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.lastModified = System.currentTimeMillis();
            playlist.items = createItems(files, mergedTitles, mergedDescriptions, mergedTypes);
            playlist.savedFiles = files;
            // The merged values are stored, so a value carried over once is still there for the
            // next expansion.
            playlist.savedTitles = mergedTitles;
            playlist.savedDescriptions = mergedDescriptions;
            playlist.savedTypes = mergedTypes;
            state = ExpandState.FINISHED;
            return playlist;
        }

        private static int indexOf(final String[] values, final String value) {
            if (values != null) {
                for (int n = 0; n < values.length; n++) {
                    if (ObjectUtils.equal(values[n], value))
                        return n;
                }
            }
            return -1;
        }

        /**
         * Keeps value unless it is null or empty and index falls inside saved. In that case the
         * saved entry is returned, and it may itself be empty or null.
         */
        private static String carryOver(final String value, final String[] saved, final int index) {
            if ((value == null || value.length() == 0) && saved != null && index >= 0 && index < saved.length)
                return saved[index];
            return value;
        }
    }
}
