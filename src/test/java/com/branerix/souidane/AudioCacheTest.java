/*
 * Tests AudioCacheService, its worker services and AudioCacheMap against a local HTTP server.
 * setUp starts the server, registers one local receiver for every cache, downloader and loader
 * broadcast, and creates the cache service. The tests drive the service with intents, run each
 * worker it starts by hand, and wait for broadcasts with await, which keeps idling the main
 * looper. tearDown releases any stalled response, stops the server, destroys every service
 * controller and clears the "t.cache" map registration.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the tests send or expect.
     */
    private static final String P = "com.branerix.souidane.";
    /**
     * Fixed seed 7 makes the 20000 test bytes the same on every run, so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Holds back the rest of each "/slow" response until it is counted down, which keeps a
     * download running long enough to be cancelled.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Runs on the main looper, so it only sees a broadcast after that looper has been idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    static {
        // Filled once per class load, before any test reads the array.
        new Random(7).nextBytes(AUDIO);
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Paths ending in ".html" are served as text/html, which the downloader must refuse,
            // and everything else as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                // The header announces all 20000 bytes, but only the first 1000 are flushed before
                // a "/slow" request waits on the gate.
                exchange.sendResponseHeaders(200, AUDIO.length);
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.LOADED"}) {
            filter.addAction(P + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Opens the gate first so that a stalled "/slow" handler can finish instead of holding on
        // through the server stop.
        gate.countDown();
        server.stop(0);
        controller.destroy();
        for (ServiceController<?> worker : controllers) {
            worker.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Registers null under the name that saveThenLoad uses, so that its map does not carry
        // over into later tests.
        AudioCacheService.registerCacheMap("t.cache", null);
    }

    /**
     * Polls about 10 seconds: 1000 rounds of idling the main looper and sleeping 10 ms. The first
     * matching intent received is returned, including one that arrived before the call.
     */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No broadcast " + action);
    }

    /**
     * Creates the service without starting a command. Tests call onHandleIntent on it directly,
     * and tearDown destroys it.
     */
    private <T extends android.app.Service> T worker(Class<T> type, Intent intent) {
        ServiceController<T> worker = Robolectric.buildService(type, intent).create();
        controllers.add(worker);
        return worker.get();
    }

    /**
     * Sends DOWNLOAD to the cache service and expects the next started service to be
     * FileDownloader. It then runs that downloader itself with the same intent, because nothing
     * else would start it.
     */
    private ServiceController<FileDownloader> download(String url) {
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        ServiceController<FileDownloader> worker = Robolectric.buildService(FileDownloader.class, intent).create();
        controllers.add(worker);
        return worker.startCommand(0, 1);
    }

    @Test
    public void downloadStoresPinnedFile() throws Exception {
        String url = base + "/song.mp3";
        download(url);
        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(item.fileName, done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(AUDIO.length, await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(service.requestDownload(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * An HTML response must fail at both levels, FileDownloader and the cache service, with a
     * message naming text/html, and must leave no file behind.
     */
    @Test
    public void htmlIsRefused() throws Exception {
        String url = base + "/page.html";
        download(url);
        assertTrue(await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    /**
     * The "/slow" server stalls after 1000 bytes, so the download is still running when CANCEL
     * arrives. Opening the gate afterwards lets the worker notice the cancel. Neither the final
     * file nor its ".part" file may remain.
     */
    @Test
    public void runningDownloadIsCancelled() throws Exception {
        String url = base + "/slow.mp3";
        ServiceController<FileDownloader> worker = download(url);
        await("AudioCache.broadcast.DOWNLOADING");
        worker.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename)).startCommand(0, 2);
        gate.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
    }

    /**
     * DELETE must remove the downloaded file and leave the entry unpinned and READY.
     */
    @Test
    public void deleteUnpinsDownload() throws Exception {
        String url = base + "/song.mp3";
        download(url);
        await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        assertEquals(url, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    /**
     * The map is captured before destroy(), so the DELETED broadcast that comes only after the
     * service is gone can still be checked against the map that service used.
     */
    @Test
    public void deleteEndingAfterTheServiceIsRecorded() throws Exception {
        String url = base + "/song.mp3";
        download(url);
        await("AudioCache.broadcast.DOWNLOADED");
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteCachedFile(url));
        controller.destroy();
        assertEquals(url, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(map.getItem(url).pinned);
    }

    /**
     * The first load finds no file. After an entry is pinned and marked DOWNLOADED, saved, and the
     * registered map cleared, a second load must read a new map from disk with the same values.
     * LOADED then makes the service adopt that map.
     */
    @Test
    public void saveThenLoad() throws Exception {
        service.setCurrentFile("t.cache", false);
        // setCurrentFile is expected to start AudioCacheLoader. Its intent is kept and run again
        // later.
        Intent load = shadowOf(app).getNextStartedService();
        worker(AudioCacheLoader.class, load).onHandleIntent(load);
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.cacheMap.setPath("http://h/a.mp3", "/x/a.mp3");
        service.setItemPinned("http://h/a.mp3", true);
        service.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        service.saveCache("t.cache");
        Intent save = shadowOf(app).getNextStartedService();
        worker(AudioCacheSaver.class, save).onHandleIntent(save);
        await("AudioCache.broadcast.SAVED");
        // With no map registered, the second load cannot reuse the service's map, which is why
        // assertNotSame holds.
        AudioCacheService.registerCacheMap("t.cache", null);
        worker(AudioCacheLoader.class, load).onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("t.cache");
        assertNotSame(service.cacheMap, loaded);
        CacheItem item = loaded.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals("/x/a.mp3", item.fileName);
        await("AudioCache.broadcast.LOADED");
        assertEquals(loaded, service.cacheMap);
    }

    /**
     * With capacity 2, adding a third entry must drop "a", the oldest entry that is not pinned,
     * and delete its file. Pinned "b" and newer "c" stay. The log expects each status change, with
     * b's pin reported as NONE, followed by the deletion callback for a.
     */
    @Test
    public void mapEvictsOldestUnpinnedEntry() throws IOException {
        List<String> log = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> log.add("deleted " + uri + " " + ok));
        map.statusListener = (uri, status) -> log.add(uri + " " + status);
        File a = File.createTempFile("aaa", ".mp3");
        map.setPath("a", a.getPath());
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setPinned("b", true);
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("a"));
        assertFalse(a.exists());
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertEquals(Arrays.asList("a DOWNLOADED", "b NONE", "c QUEUED", "deleted a true"), log);
    }

    /**
     * Merging newer statuses into the older map must keep x's cached path and pin despite its
     * newer PLAYING status. For y and z the newer map's statuses win.
     */
    @Test
    public void mergeKeepsCachedEntries() {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setPath("x", "/x.mp3");
        older.setPinned("x", true);
        older.setStatus("y", CacheItem.Status.READY);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus("x", CacheItem.Status.PLAYING);
        newer.setStatus("y", CacheItem.Status.ERROR);
        newer.setStatus("z", CacheItem.Status.QUEUED);
        older.mergeFrom(newer);
        assertTrue(older.isCached("x"));
        assertEquals("/x.mp3", older.getPath("x"));
        assertEquals(CacheItem.Status.ERROR, older.getStatus("y"));
        assertEquals(CacheItem.Status.QUEUED, older.getStatus("z"));
    }
}
