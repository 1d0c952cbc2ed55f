/*
 * Robolectric tests that drive AudioService by handing intents straight to onStartCommand, then
 * run the main looper so posted work finishes before the checks. Each test checks the player
 * state, the playlist index and the local broadcasts gathered in arrival order by a receiver
 * registered in setUp. The shadow media player gives every source a 2000 ms length, so idling 2000
 * ms plays one whole track. Each test gets a newly created service holding the same three-track
 * playlist.
 */
package com.branerix.souidane;

import static com.branerix.souidane.AudioService.PlayerState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for command actions; send appends names such as PLAY or SKIP to it.
     */
    private static final String ACTION = "com.branerix.souidane.audio.action.";
    /**
     * Prefix shared by the extras the tests send and the extras they read back from broadcasts.
     */
    private static final String X = "com.branerix.souidane.extra.";
    /**
     * Every local broadcast received, oldest first; last() searches this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 2000 ms and a preparation delay of 0, so playback starts
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only onCreate runs here; each command later arrives through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        final IntentFilter filter = new IntentFilter();
        // The receiver must list each broadcast action to hear it; these are the five the tests
        // read.
        for (final String name : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" "))
            filter.addAction("com.branerix.souidane.broadcast." + name);
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Kept in a field because assertPlaying reads the index and state from this same object.
        playlist = playlist("morning_tone.wav", "evening_tone.wav", "low_hum.wav");
        service.setPlaylist(playlist);
    }

    private Playlist playlist(final String... files) {
        // Titles are matched to files by position, so a one-file playlist still gets "Morning" as
        // its title, as the unplayable-track test expects.
        return new Playlist.PlaylistBuilder(service).setTracks(files, new String[] {"Morning", "Evening", "Hum"}, null, null).build();
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, which lets commands such as PAUSE or a
     * bare PLAY go without one. Flags 0 and start id 1 are fixed, and idle(0) runs any posted
     * messages before the result is returned.
     */
    private int send(final String action, final int index) {
        final Intent intent = new Intent(ACTION + action);
        if (index >= 0)
            intent.putExtra(X + "TRACK_INDEX", index);
        final int result = service.onStartCommand(intent, 0, 1);
        idle(0);
        return result;
    }

    /**
     * Scans the whole list and keeps overwriting the match, so it returns the most recent
     * broadcast of that kind, or null if none arrived.
     */
    private Intent last(final String broadcast) {
        Intent found = null;
        for (final Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + broadcast))
                found = intent;
        }
        return found;
    }

    /**
     * Moves the fake clock of the main looper forward and runs every task due by then; zero runs
     * only the tasks already due.
     */
    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The service state and the playlist's own playerState field must agree, along with the
     * selected index.
     */
    private void assertPlaying(final int index) {
        assertEquals(Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(Playing, playlist.playerState);
    }

    @Test
    public void playTrackPlaysAndAnnouncesIt() {
        send("PLAY", 1);
        assertPlaying(1);
        assertEquals(2000, service.getDuration());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(X + "STATE"));
        assertEquals("Evening", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        // The foreground notification title joins the track title with the state name in
        // parentheses.
        assertEquals("Evening (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void pauseResumesAndStopResets() {
        send("PLAY", 0);
        // Advances 500 ms of fake playback time, so the resume check below can require at least
        // that much progress.
        idle(500);
        send("PAUSE", -1);
        assertEquals(Paused, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY with the index already paused resumes the track rather than restarting it, so the
        // position stays at 500 ms or more.
        send("PLAY", 0);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= 500);
        send("STOP", -1);
        assertEquals(Stopped, service.getState());
        // After STOP the service reports -1 rather than 0 for the position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        send("PLAY", 1);
        send("SKIP", -1);
        assertPlaying(2);
        // SKIP on the last index, 2, leaves playback on 2.
        send("SKIP", -1);
        assertPlaying(2);
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        // From index 2, the first two PREVIOUS commands reach 1 and then 0, and the third stays at
        // 0.
        send("PREVIOUS", -1);
        assertPlaying(0);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        send("PLAY", 1);
        // 2000 ms finishes track 1 at its fake length; the default mode moves on to 2.
        idle(2000);
        assertPlaying(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(2000);
        assertPlaying(2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2000);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        idle(2000);
        // With repeat OFF, the end of the last track stops playback and announces it.
        assertEquals(Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Copied before playing so the expected order stays fixed during the test.
        final ArrayList<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        send("PLAY", order.get(0));
        send("SKIP", -1);
        assertPlaying(order.get(1));
        idle(2000);
        assertPlaying(order.get(2));
    }

    @Test
    public void seekAnnouncesThePositionAndRewindGoesToTheStart() {
        send("PLAY", 0);
        service.seekTo(1200);
        // seekTo is called directly, so the looper must run before the POSITION_CHANGED broadcast
        // arrives.
        idle(0);
        assertEquals(1200, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
        send("REWIND", -1);
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
    }

    @Test
    public void focusIsRequestedOnPlayAndGivenUpOnPause() {
        final ShadowAudioManager audio = shadowOf((AudioManager)service.getSystemService(Context.AUDIO_SERVICE));
        send("PLAY", 0);
        final ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        send("PAUSE", -1);
        // The object passed to the abandon call is the same one that was requested, not a new
        // request.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        // A bare PLAY with no index resumes and takes focus again, so the captured listener is
        // live once more.
        send("PLAY", -1);
        // A transient focus loss pauses, and a later gain resumes, without any command intent.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, service.getState());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Playing, service.getState());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        send("PLAY", 0);
        // Sent as a system broadcast through the application, not the local manager, as the
        // platform does when headphones are unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(Paused, service.getState());
    }

    @Test
    public void unplayableTrackSendsError() {
        playlist = playlist("missing.wav");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals(Stopped, service.getState());
        // The error text names the track title, not the file name.
        assertEquals("Unable to play Morning", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void urlPlaysAStream() {
        // Not sent through send because this command carries a URL extra and no track index.
        final Intent intent = new Intent(ACTION + "URL").putExtra(X + "URL", "http://127.0.0.1/live.mp3");
        service.onStartCommand(intent, 0, 1);
        idle(0);
        assertEquals(Playing, service.getState());
        assertTrue(service.isStreaming());
        // With no title, the now-playing text is the last path segment of the URL.
        assertEquals("live.mp3", service.getNowPlayingText());
    }

    @Test
    public void playWithoutPlaylistAsksForItAndPlaysOnceLoaded() {
        service.setPlaylist(null);
        final Intent load = new Intent(service, Audio157560_PlaylistManager.class);
        // With no playlist, PLAY carries a PendingIntent that the service fires to start the
        // playlist manager.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        // The static callback passes the loaded playlist to the running service, which then plays
        // the remembered index 2.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertSame(playlist, service.getPlaylist());
        assertPlaying(2);
    }

    @Test
    public void unknownActionDoesNothing() {
        // An unrecognised action returns START_NOT_STICKY and leaves the service stopped, with no
        // broadcasts and no foreground notification.
        assertEquals(android.app.Service.START_NOT_STICKY, send("BOGUS", 0));
        assertEquals(Stopped, service.getState());
        assertTrue(broadcasts.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
