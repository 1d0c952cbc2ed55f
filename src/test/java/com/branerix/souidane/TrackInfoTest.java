/*
 * Tests the activity's track-info dialog, the share text and the jump to the current track. The
 * setup launches the activity, takes the manager's current playlist, and starts a local HTTP
 * server. For live streams, that server answers "/7.html" with a comma-separated status line.
 * `info()` chooses context group 6 for a position, waits for any background read and idles the
 * looper, then returns the newest dialog. `text()` returns null for a hidden field, so a null
 * assertion means that field was hidden.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private ActivityController<Audio157560> controller;
    private Audio157560 screen;
    private Playlist playlist;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio157560.class).setup();
        host.settle();
        screen = controller.get();
        playlist = Audio157560_PlaylistManager.getCurrentPlaylist();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Going by the assertions, the fields are current listeners, online flag, peak,
            // maximum, unique listeners, bitrate and the song title. The title may itself contain
            // commas.
            final byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Appends an item whose description is "About " plus its title and returns its index.
     */
    private int add(final String path, final String title, final AudioItem.Type type) {
        playlist.items.add(new AudioItem(path, title, "About " + title, type));
        return playlist.size() - 1;
    }

    private void select(final int group, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * The read runs as an AsyncTask, so the wait of up to 5 seconds on infoTask lets its result be
     * posted. Idling then shows the dialog.
     */
    private Dialog info(final int position) throws Exception {
        select(6, position);
        final AsyncTask<?, ?, ?> task = screen.infoTask;
        if (task != null)
            task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String text(final Dialog dialog, final int id) {
        final TextView view = (TextView)dialog.findViewById(id);
        // Returns null for a field that is not visible, which lets tests assert that a field was
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Reads the text of the share intent the activity started most recently.
     */
    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void assetWithoutTagsShowsTitleAndDescription() throws Exception {
        final Dialog dialog = info(0);
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A bright two-second tone at 880 Hz.", text(dialog, R.id.description_text));

        // Recreation keeps the flag for the open dialog and the loaded title.
        controller.recreate();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Morning Tone", controller.get().trackTitle);
    }

    @Test
    public void progressRecreatedWhileThePlaylistLoadsStillReadsTheAsset() throws Exception {
        final List<Runnable> reads = new ArrayList<>();
        // Collects the background reads instead of running them, so they can finish only after the
        // activity has been recreated.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        select(6, 0);
        // Records a LOADING status as if the playlist were still being loaded while the activity
        // is recreated.
        screen.getSharedPreferences("com.branerix.souidane.Audio157560.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // A device restores the showing progress dialog here; Robolectric does not.
        controller.get().showDialog(3);
        // Runs the read that was held back. The recreated activity must still receive the asset's
        // title.
        reads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Tone", controller.get().trackTitle);
    }

    @Test
    public void fileTagsShowAndUnreadableFilesToast() throws Exception {
        final String tagged = new File(screen.getFilesDir(), "tagged.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Dialog dialog = info(add(tagged, "Tagged", AudioItem.Type.FILE));
        assertEquals("Tagged", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        // Album has no tag, so its field is hidden, while artist and year are shown.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        select(4, playlist.size() - 1);
        // The share text adds the artist and year in parentheses.
        assertEquals("Listening to Tagged (Ann, 1999)", shared());

        final String broken = "/no/such/file.mp3";
        // Reading this path throws, which gives a toast and leaves the progress dialog as the
        // newest dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        dialog.dismiss();
        info(add(broken, "Broken", AudioItem.Type.FILE));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A missing asset gives the "Could not get the selected item" toast instead of the
        // read-error toast.
        info(add("nope.wav", "Nope", AudioItem.Type.ASSET));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsStatusAndABadStreamIsNotAskedAgain() throws Exception {
        final Dialog dialog = info(add("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream", "Radio", AudioItem.Type.LIVE_STREAM));
        // The stream's song title is added below the track title, separated by a blank line.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Artist - Song, Live", text(dialog, R.id.title_text));
        final String status = text(dialog, R.id.shoutcast_text);
        // The status text is built from the parsed fields, for example "Current listeners: 12 (9
        // unique)" from the first and fifth values.
        assertTrue(status, status.contains("Stream is online") && status.contains("Current listeners: 12 (9 unique)")
                && status.contains("Peak listeners: 40") && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));

        // With the status page removed, the next stream read fails.
        server.removeContext("/7.html");
        final int bad = add("http://127.0.0.1:" + server.getAddress().getPort() + "/gone", "Gone", AudioItem.Type.LIVE_STREAM);
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        assertEquals("Gone", text(info(bad), R.id.title_text));
        // A failed read records the stream's path as the last bad stream.
        assertEquals(playlist.getPath(bad), screen.lastBadStreamUrl);
        screen.removeDialog(2);
        // Asking again for the same bad stream starts no background task and shows the dialog
        // without a status.
        select(6, bad);
        assertNull(screen.infoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        final Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        // The bad stream survives recreation through the saved state.
        assertEquals(playlist.getPath(bad), state.getString("LastBad7Html"));
    }

    @Test
    public void cancellingTheProgressStopsTheRead() throws Exception {
        server.removeContext("/7.html");
        // A status page that takes 500 ms to answer keeps the read running long enough to be
        // cancelled.
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                return;
            }
            final byte[] page = "<body>1,1,1,1,1,1,Late</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        select(6, add("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Slow", AudioItem.Type.LIVE_STREAM));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits past the slow response and idles again, so a result that was not dropped would
        // show a new dialog.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(screen.trackInfoItem);
        // A cancelled read clears the selected item and does not mark the stream as bad.
        assertNull(screen.lastBadStreamUrl);
    }

    @Test
    public void shareDescribesTheItemOrWhatPlays() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing and no item chosen, the share text uses the app name.
        assertEquals("Listening to Audio Player", shared());

        final AudioItem song = playlist.getItem(add("song.mp3", "Song", AudioItem.Type.FILE));
        song.artist = "Ann";
        song.year = "1999";
        select(4, playlist.size() - 1);
        assertEquals("Listening to Song (Ann, 1999)", shared());
        song.artist = null;
        song.album = "Alb";
        select(4, playlist.size() - 1);
        // Artist takes precedence, and when the artist is null the album is used with the year.
        assertEquals("Listening to Song (Alb, 1999)", shared());
        add("http://127.0.0.1/a.mp3", "Web", AudioItem.Type.URL);
        select(4, playlist.size() - 1);
        // A URL item adds its path after the title.
        assertEquals("Listening to Web http://127.0.0.1/a.mp3", shared());
        add("b.mp3", "", AudioItem.Type.FILE);
        select(4, playlist.size() - 1);
        // An empty title falls back to the path.
        assertEquals("Listening to b.mp3", shared());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        screen.findViewById(R.id.play).performClick();
        host.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share menu item describes the track that is playing.
        assertEquals("Listening to Morning Tone", shared());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRow() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With no track playing, the jump shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Thirty rows make row 20 fall off screen once the list is scrolled to the top.
        while (playlist.size() < 30)
            add("low_hum.wav", "Hum " + playlist.size(), AudioItem.Type.ASSET);
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        screen.onItemClick(20);
        host.settle();
        final LinearLayoutManager rows = (LinearLayoutManager)list.getLayoutManager();
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows.findLastVisibleItemPosition() < 20);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        shadowOf(Looper.getMainLooper()).idle();
        // The jump scrolls until the playing row, 20, is visible.
        assertTrue(rows.findFirstVisibleItemPosition() <= 20 && rows.findLastVisibleItemPosition() >= 20);
    }

    @Test
    public void statusLinesAreParsedOnlyWhenWhole() {
        // Fewer than seven fields, or a field that is not a number where a number is expected,
        // makes parse return null.
        assertNull(StreamMetadata.parse("<html><body>1,1,2,3</body></html>"));
        assertNull(StreamMetadata.parse("<body>a,1,2,3,4,5,Song</body>"));
        // An online flag of 0 parses, an empty title becomes an empty string, and the sixth field,
        // 64, is the bitrate.
        final StreamMetadata offline = StreamMetadata.parse("<html><body>0,0,5,50,0,64,</body></html>");
        assertEquals(0, offline.online);
        assertEquals("", offline.getSongTitle());
        assertEquals(64, offline.bitrate);
    }
}
