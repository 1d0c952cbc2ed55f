/*
 * Robolectric tests in which the player screen's context menu drives AudioCacheService for one URL
 * track that launch adds to the current playlist. That URL points to a local HTTP server that
 * answers any path with 4096 bytes as audio/mpeg. Downloads run on real threads, so the helpers
 * poll against a wall-clock deadline and call host.settle between checks. A menu selection carries
 * the action in the group id and the playlist row in the item id; each test checks the cache
 * item's status, its pinned flag and its stored file after selections.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private AppHost host;
    private ActivityController<Audio157560> controller;
    private Audio157560 screen;
    private Playlist playlist;
    private AudioCacheService cache;
    private HttpServer server;
    private String url;
    private int row;

    @Before
    public void launch() throws Exception {
        // Makes the shadow environment report external storage as mounted before the activity
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every fake media source lasts 3000 ms, which leaves room for the 1500 ms advance in the
        // playback test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Port 0 lets the system pick a free port, and the URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length of 4096 is sent in the headers, matching the body written next.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio157560.class).setup();
        host.settle();
        screen = controller.get();
        playlist = Audio157560_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(new AudioItem(url, "Song", "", AudioItem.Type.URL));
        // Index of the URL item just appended, passed as the menu item id.
        row = playlist.size() - 1;
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * RoboMenuItem's constructor argument is the item id, so the row travels as the id and the
     * action as the group id.
     */
    private void select(final int group, final int position) throws Exception {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /**
     * Polls for up to 10 s of real time, settling the host between checks; the final assert
     * reports the last status seen if the deadline passed.
     */
    private void awaitStatus(final CacheItem.Status status) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (cache.getItem(url).status != status && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            host.settle();
        }
        assertEquals(status, cache.getItem(url).status);
    }

    @Test
    public void bindingSwitchesToTheSharedCacheFile() {
        assertEquals("audio_cache.dat", cache.currentFilename);
        // After binding, the service uses the shared cache file name, and the screen-specific name
        // is recorded as not found.
        assertTrue(AudioCacheService.wasNotFound(cache, "Audio157560_cache.dat"));
    }

    @Test
    public void downloadThenPlayPlaysTheStoredFile() throws Exception {
        select(11, row);
        // Group 11 is expected to download the item and then start playing it.
        awaitStatus(CacheItem.Status.PLAYING);
        final AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().path);
        // Playback comes from the stored copy, so the service does not report streaming.
        assertFalse(player.isStreaming());
        assertTrue(cache.getItem(url).pinned);

        // Advances fake playback time so that the check after group 18 shows the position moved
        // back near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        select(18, row);
        // With a delta, this assertEquals compares doubles and accepts 0 to 50 ms.
        assertEquals(0, player.getCurrentPosition(), 50);
        select(16, row);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        select(17, row);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void cancelDownloadAndDeleteFollowTheMenu() throws Exception {
        // Queued first so that group 13 has a pending download to cancel.
        cache.setItemStatus(url, CacheItem.Status.QUEUED);
        select(13, row);
        awaitStatus(CacheItem.Status.CANCELLED);

        select(12, row);
        awaitStatus(CacheItem.Status.DOWNLOADED);
        final File stored = new File(cache.getItemPath(url));
        assertTrue(stored.exists() && cache.getItem(url).pinned);

        // Group 11 on an item already downloaded plays the stored file without streaming.
        select(11, row);
        assertEquals(url, host.service(AudioService.class).getCurrentItem().path);
        assertFalse(host.service(AudioService.class).isStreaming());

        select(19, row);
        awaitStatus(CacheItem.Status.READY);
        // After group 19 the item returns to READY, its file is gone and it is no longer pinned.
        assertFalse(stored.exists() || cache.getItem(url).pinned);
    }

    /**
     * Runs the activity through pause, stop, restart, start and resume, then polls for up to 5 s
     * of real time until the item's pinned flag matches.
     */
    private void awaitPinned(final boolean pinned) throws Exception {
        controller.pause().stop().restart().start().resume();
        final long end = System.currentTimeMillis() + 5000;
        while (cache.getItem(url).pinned != pinned && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            host.settle();
        }
        assertEquals(pinned, cache.getItem(url).pinned);
    }

    @Test
    public void synchronizingPinsAStoredFileAndUnpinsAMissingOne() throws Exception {
        select(12, row);
        awaitStatus(CacheItem.Status.DOWNLOADED);
        // Cleared by hand so that the restart must set it again because the stored file exists.
        cache.setItemPinned(url, false);
        awaitPinned(true);
        // Once the file is deleted, the next restart is expected to clear the flag.
        assertTrue(new File(cache.getItemPath(url)).delete());
        awaitPinned(false);
    }
}
