/*
 * Robolectric tests that launch the whole app through AppStart with a new AppHost and use the
 * player screen as a user would, clicking views and then settling the host before each check. Each
 * test compares the screen's views with what AudioService reports: state, playlist index,
 * now-playing text, position and repeat and shuffle modes. Every fake media source lasts 3000 ms,
 * which sets the seek bar maximum and the total time label.
 */
package com.branerix.souidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private AppHost host;
    private Audio157560 screen;

    @Before
    public void launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AppHost();
        screen = (Audio157560)AppStart.launch(host);
    }

    private String text(final int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks happen on the main thread, and settling lets the resulting service commands and
     * broadcasts reach the screen before any checks.
     */
    private void click(final int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void launcherShowsTitleTracksAndIdleControls() {
        assertEquals("Audio Player", ((AppCompatActivity)screen).getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        // Row titles come from the playlist's display titles, not from file names.
        assertEquals("Evening Tone", ((TextView)list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // Before anything plays, the title shows "No track" and both time labels read 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingRowPlaysItAndTimeAdvances() throws Exception {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(service().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).contains("Evening Tone"));
        // The seek bar maximum equals the 3000 ms track length, shown as 0:03.
        assertEquals(3000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1.1 s of fake time, whole seconds are shown, so the label reads 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStopDriveTheControls() throws Exception {
        // Play with no row chosen starts the first track.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        final View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time label blinks, so its visibility at 600 ms and at 1100 ms
        // must differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        final int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // Stopping clears the title, resets the time and leaves the time label visible, so it
        // stops blinking.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        // The stop item in the options menu has the same effect as the stop button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyWhileThisPlaylistPlays() throws Exception {
        final Playlist other = new Playlist();
        other.id = "other";
        // Giving the service another playlist means the next clicks only move the screen's own
        // playlist index and play nothing.
        service().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        // The screen's private playlist field is read by reflection to check the index that the
        // next clicks moved.
        assertEquals(1, ((Playlist)ReflectionHelpers.getField(screen, "playlist")).getCurrentIndex());

        // Play hands the screen's playlist to the service, starting at the index chosen above.
        click(R.id.play);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains("Low Hum"));
        click(R.id.prev);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service().getState());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndPersist() throws Exception {
        // The shuffle indicator turns shuffle on and shows a toast; each repeat click moves from
        // one track to all tracks and then to off, with a toast each time.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Modes are saved by enum name in this preferences file; the menu item sets ALL_TRACKS
        // after the button cycle ended at off.
        final android.content.SharedPreferences prefs = screen.getSharedPreferences("com.branerix.souidane.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // A second launch on a new host must read back both saved modes into the service's
        // playlist.
        final AppHost restarted = new AppHost();
        AppStart.launch(restarted);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.service(AudioService.class).getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.service(AudioService.class).getPlaylist().shuffleMode);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        click(R.id.play);
        final SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service position
        // must land within 100 ms of 2000, and the label must read 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, service().getCurrentPosition(), 100);
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceError() throws Exception {
        // Appended as row 3, an asset file that cannot be played; the service's error text
        // replaces the track title.
        Audio157560_PlaylistManager.getCurrentPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        screen.onItemClick(3);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("Unable to play Missing", text(R.id.track_title));
    }
}
