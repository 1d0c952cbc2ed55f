/*
 * Tests the soundboard playback service by calling onStartCommand directly with action intents and
 * idling the main looper after each one. The setup captures every media player that gets created
 * and gives each source a 2000 ms duration with no preparation delay. It reaches the service
 * instance through the binder's reference and loads a two-track playlist with no descriptions or
 * types. A local receiver records the last segment of each player broadcast, so tests can check
 * which broadcasts were sent or that none were.
 */
package com.branerix.souidane;

import static com.branerix.souidane.AudioService.PlayerState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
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
public class SoundboardServiceTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private SoundboardService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final IBinder binder = Robolectric.buildService(SoundboardService.class).create().get().onBind(new Intent());
        // The binder holds a reference to the service, which gives the test the instance that is
        // actually running.
        service = (SoundboardService)((ServiceBinder<?>)binder).serviceRef.get();
        service.setPlaylist(new Playlist.PlaylistBuilder(service)
                .setTracks(new String[] {"morning_tone.wav", "low_hum.wav"}, new String[] {"Morning", "Hum"}, null, null).build());
        final IntentFilter filter = new IntentFilter();
        for (final String name : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" "))
            filter.addAction("com.branerix.souidane.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the text after the last dot, so
                // "com.branerix.souidane.broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * A null action sends a null intent, and a negative index leaves out the track extra. Idling
     * afterwards runs the prepare callbacks and delivers the broadcasts.
     */
    private int send(final String action, final int index) {
        final Intent intent = action == null ? null : new Intent("com.branerix.souidane.soundboard.action." + action);
        if (index >= 0)
            intent.putExtra("com.branerix.souidane.extra.TRACK_INDEX", index);
        final int result = service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void playWhilePlayingRestartsFromTheStart() {
        send("PLAY", 0);
        // Plays 800 ms of the 2000 ms sound before the second PLAY arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        send("PLAY", 1);
        // The first player created receives a seek to 0 while the second track, "Hum", becomes the
        // one playing.
        assertEquals(0, players.get(0).getPendingSeek());
        assertEquals(Playing, service.getState());
        assertEquals("Hum", service.getNowPlayingText());
    }

    @Test
    public void preparedSoundPlaysWithNotificationAndSilentHooks() {
        send("PLAY", 0);
        assertEquals(Playing, service.getState());
        // The foreground notification title combines the track title with the state in
        // parentheses.
        assertEquals("Morning (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two state changes are broadcast. Seeking, the now-playing text, the position
        // and the track change send nothing here.
        assertEquals(List.of("STATE_CHANGED", "STATE_CHANGED"), broadcasts);
    }

    @Test
    public void transientDuckingFocusRequestIsReused() {
        final ShadowAudioManager audio = shadowOf((AudioManager)service.getSystemService(Context.AUDIO_SERVICE));
        send("PLAY", 0);
        final ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // Playback asks for transient focus that allows other audio to duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
        send("PAUSE", -1);
        // Pausing abandons the same focus request object that playing asked for, and resuming asks
        // with that object again.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        send("PLAY_IF_PAUSED", -1);
        assertEquals(Playing, service.getState());
        assertSame(request.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
    }

    @Test
    public void headphonesUnpluggedPausesAndPauseWhileStoppedIsIgnored() {
        // A pause while stopped changes no state and sends no broadcast.
        send("PAUSE", -1);
        assertEquals(Stopped, service.getState());
        assertEquals(List.of(), broadcasts);
        send("PLAY", 0);
        // The noisy signal is a global broadcast, not a local one, and it pauses the player that
        // is playing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Paused, service.getState());
    }

    @Test
    public void nullIntentAndUnknownActionDoNothing() {
        // A null intent and an unknown action both return START_NOT_STICKY and leave the service
        // stopped, silent and without a foreground notification.
        assertEquals(Service.START_NOT_STICKY, send(null, -1));
        assertEquals(Service.START_NOT_STICKY, send("BOGUS", 0));
        assertEquals(Stopped, service.getState());
        assertEquals(List.of(), broadcasts);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
