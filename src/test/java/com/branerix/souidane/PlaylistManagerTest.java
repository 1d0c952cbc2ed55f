/*
 * Tests the playlist manager service and the activity that uses it. They cover loading a saved
 * playlist file, building (expanding) one from resource arrays, saving it, refreshing it,
 * cancelling work, and handing the playlist to the player service. A local broadcast receiver,
 * registered before each test, records the short name of every manager broadcast in `heard`, and
 * many assertions compare that exact sequence. `status()` reads back the result code the manager
 * last recorded. `load()` sends a load request for the shared playlist file with a chosen maximum
 * age.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix, for example PREFIX + "action.EXPAND". The extra
     * keys used below carry a different prefix, without the Audio157560 part.
     */
    private static final String PREFIX = "com.branerix.souidane.Audio157560.PlaylistManager.";
    private static final String FILE = "Audio157560_playlist.json";
    private AppHost host;
    /**
     * Holds broadcast names in the order they arrived, so list comparisons also check the order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        host = new AppHost();
        final IntentFilter filter = new IntentFilter();
        // Subscribes to all five manager broadcasts so that unexpected ones show up in the
        // sequence checks.
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent matches a filter only if the filter lists every category the intent carries.
        // The broadcasts carry CATEGORY_DEFAULT, as the one built in the refresh test does, so
        // without this line nothing would be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Strips the prefix and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    private PlaylistStatus status() {
        return Audio157560_PlaylistManager.getStatus(new ContextWrapper(host.app));
    }

    /**
     * Reads the title in the first visible row, so the list must already be laid out.
     */
    private String firstRow(final Audio157560 screen) {
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        return ((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * The maximum age decides whether an existing file counts as fresh. In the loading test, a
     * file saved moments earlier is FRESH with 60000 ms but STALE with 10 ms once 20 ms have
     * passed.
     */
    private void load(final long maxAge) throws Exception {
        final Intent intent = Audio157560_PlaylistManager.createLoadIntent(host.app, FILE);
        intent.putExtra("com.branerix.souidane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.deliver(intent);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        // On a first start there is no file, so the load fails, the arrays are expanded and the
        // result is saved, in exactly that order.
        final Audio157560 screen = (Audio157560)AppStart.launch(host);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Morning Tone", firstRow(screen));
        final String saved = new String(Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        // The saved JSON escapes the slash in the id, and it carries a track file name and a
        // timestamp field.
        assertTrue(saved.contains("\"id\":\"Audio157560\\/playlist_0\"") && saved.contains("low_hum.wav") && saved.contains("\"timestamp\""));
    }

    @Test
    public void laterStartShowsTheSavedPlaylist() throws Exception {
        AppStart.launch(host);
        final File file = new File(host.app.getFilesDir(), FILE);
        final String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Renames the first track inside the saved file, so a row showing "Sunrise" proves that
        // the second start read the file instead of rebuilding from the arrays.
        Files.write(file.toPath(), saved.replace("Morning Tone", "Sunrise").getBytes(StandardCharsets.UTF_8));
        // Drops the broadcasts from the first start so that index 0 is the first broadcast of the
        // second start.
        heard.clear();
        final Audio157560 screen = (Audio157560)AppStart.launch(host);
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals("Sunrise", firstRow(screen));
    }

    @Test
    public void missingStaleOrUnreadableFilesAreNotLoaded() throws Exception {
        // No file exists yet, so the status is NOT_FOUND.
        load(0L);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        // A file that is not valid JSON is reported as ERROR_LOADING, not as NOT_FOUND.
        load(0L);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // Saving through the loader writes a new timestamp, which the two age checks that follow
        // rely on.
        final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist());
        writer.save(host.app, FILE);
        load(60000L);
        assertEquals(PlaylistStatus.FRESH, status());
        // After a 20 ms sleep the file is older than the 10 ms limit used next.
        Thread.sleep(20);
        load(10L);
        assertEquals(PlaylistStatus.STALE, status());
        // Only the FRESH load broadcasts PLAYLIST_LOADED. The missing, unreadable and stale cases
        // each broadcast PLAYLIST_NOT_LOADED.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), heard);
    }

    @Test
    public void refreshShowsProgressWhileTheManagerExpands() throws Exception {
        final Audio157560 screen = (Audio157560)AppStart.launch(host);
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item gets an action view as a progress indicator while the expand request is
        // pending.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
        // Running the queued service work finishes the expansion, which removes the indicator and
        // broadcasts PLAYLIST_EXPANDED.
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));

        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // An ERROR broadcast carrying the ERROR_EXPANDING status must also remove the indicator
        // that the second refresh showed.
        final Intent error = new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.branerix.souidane.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void theIdlePlayerGetsTheExpandedPlaylist() throws Exception {
        final AudioService service = host.service(AudioService.class);
        final Playlist old = new Playlist();
        // The one-item playlist is replaced by the three tracks in the resource arrays, which
        // proves the player took the new playlist.
        old.items.add(new AudioItem("low_hum.wav", "Old", "", AudioItem.Type.ASSET));
        Audio157560_PlaylistManager.setCurrentPlaylist(old);
        final String extra = "com.branerix.souidane.PlaylistManager.extra.";
        host.deliver(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio157560_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio157560_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio157560_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio157560_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio157560_track_types));
        assertEquals(3, service.getPlaylist().size());
        // The player holds the same object as the manager's current playlist, not a copy.
        assertSame(Audio157560_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // Only create() is called, so onHandleIntent runs directly on the test thread.
        final Audio157560_PlaylistManager manager = Robolectric.buildService(Audio157560_PlaylistManager.class).create().get();
        final Playlist.PlaylistExpander running = new Playlist.PlaylistExpander("id", "name");
        // Injects an expander that is already running, so the cancel request has something to
        // stop.
        ReflectionHelpers.setField(manager, "playlistExpander", running);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // After CANCEL, the injected expander returns null instead of a playlist.
        assertNull(running.expand());
        // The cancel still applies to requests handled afterwards: a load reports
        // CANCELLED_LOADING and an expand reports CANCELLED_EXPANDING.
        manager.onHandleIntent(Audio157560_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        Audio157560_PlaylistManager.setCurrentPlaylist(new Playlist());
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // After cancelling, the recorded status no longer counts as loading or expanding.
        assertFalse(Audio157560_PlaylistManager.isLoadingOrExpanding(new ContextWrapper(host.app)));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled work ends with an ERROR broadcast.
        assertEquals("ERROR", heard.get(heard.size() - 1));
    }

    @Test
    public void expansionCarriesSavedInfoOver() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.savedFiles = new String[]{"b.wav", "a.wav"};
        expander.savedTitles = new String[]{"Bee", "Ay"};
        expander.savedDescriptions = new String[]{"", "old"};
        expander.savedTypes = new String[]{"asset", "url"};
        // New values override saved ones only when they are non-empty. For "a.wav", the empty new
        // title keeps the saved "Ay", the new description "new" replaces "old", and the empty new
        // type keeps the saved "url".
        final Playlist playlist = expander.addTracks(new String[]{"a.wav", "c.wav"}, new String[]{"", "See"},
                new String[]{"new", ""}, new String[]{"", "file"}).expand();
        assertEquals("Ay", playlist.getItem(0).title);
        assertEquals("new", playlist.getItem(0).description);
        assertEquals(AudioItem.Type.URL, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
        // The saved arrays now follow the new track list: a.wav with "Ay", then c.wav with "See".
        assertArrayEquals(new String[]{"Ay", "See"}, playlist.savedTitles);
    }

    @Test
    public void stopSavesRestartReloadsAndRotationKeepsState() throws Exception {
        // Each media source reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final ActivityController<Audio157560> controller = Robolectric.buildActivity(Audio157560.class).setup();
        host.settle();
        // One click on the repeat indicator sets ONE_TRACK, which must survive the later
        // recreation.
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        controller.get().findViewById(R.id.play).performClick();
        host.settle();
        final String title = ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString();
        heard.clear();
        // Stopping the activity saves the playlist, and saving is the only broadcast.
        controller.pause().stop();
        host.settle();
        assertEquals(List.of("PLAYLIST_SAVED"), heard);
        controller.restart().start().resume();
        host.settle();
        // "heard" was not cleared after the save, so index 0 is still PLAYLIST_SAVED and index 1
        // is the first broadcast after the restart.
        assertEquals("PLAYLIST_LOADED", heard.get(1));

        controller.recreate();
        host.settle();
        assertEquals(title, ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void recreationWhilePlayingKeepsTheTrackAndGoesOnToTheNext() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final ActivityController<Audio157560> controller = Robolectric.buildActivity(Audio157560.class).setup();
        host.settle();
        ((RecyclerView)controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        controller.recreate();
        host.settle();
        final AudioService service = host.service(AudioService.class);
        // After recreation, both the activity and the service still point at row 1.
        assertEquals(1, ((Playlist)ReflectionHelpers.getField(controller.get(), "playlist")).getCurrentIndex());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Advancing 3100 ms passes the 3000 ms track length, so track 1 completes and the player
        // moves on to the next track and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        host.settle();
        assertEquals("Low Hum", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void arraysBuildThePlaylistWhenItCannotBeKept() {
        final Context noFiles = new ContextWrapper(host.app) {
            @Override
            public File getFilesDir() {
                return null;
            }
        };
        // Expansion needs a files directory, and it is refused when getFilesDir returns null.
        assertFalse(Playlist.isExpandable(noFiles));
        assertTrue(Playlist.isExpandable(host.app));
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // The type string "stream" builds an item whose type counts as a live stream.
        builder.setTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"stream"});
        assertTrue(builder.build().getItem(0).type.isLiveStream());
    }
}
