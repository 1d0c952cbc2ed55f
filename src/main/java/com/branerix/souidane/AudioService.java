/*
 * Service that plays one AudioItem at a time through a single MediaPlayer, driven by start intents
 * whose action picks play, pause, stop, skip, previous, rewind, URL playback or the conditional
 * pause and play. startItem rebuilds the player for each track and prepares it asynchronously;
 * onPrepared and onPlaybackReady start it, completion advances the Playlist, and errors retry
 * remote items. Audio focus is requested when a track starts or resumes and abandoned on pause or
 * stop, with AudioFocusHelper calling back into duck, focusTaken and focusRegained. State, track,
 * position, buffering and error changes go out as local broadcasts, and the ongoing notification
 * holds the foreground while playing. Playlists arrive through the static onPlaylistLoaded and
 * onPlaylistExpanded, which reach each live instance on the main thread.
 */
package com.branerix.souidane;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from startItem until onPrepared, and also a resume before the
     * player was ready.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { Focused, NoFocus }

    private static final String EXTRA_TRACK_INDEX = "com.branerix.souidane.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.branerix.souidane.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_URL = "com.branerix.souidane.extra.URL";
    private static final String EXTRA_TITLE = "com.branerix.souidane.extra.TITLE";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.branerix.souidane.extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String BROADCAST_STATE_CHANGED = "com.branerix.souidane.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.branerix.souidane.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.branerix.souidane.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.branerix.souidane.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_BUFFERING_STARTED = "com.branerix.souidane.broadcast.BUFFERING_STARTED";
    private static final String BROADCAST_BUFFERING_ENDED = "com.branerix.souidane.broadcast.BUFFERING_ENDED";
    private static final String BROADCAST_ERROR = "com.branerix.souidane.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.branerix.souidane.extra.STATE";
    private static final String EXTRA_PLAYBACK_STATE = "com.branerix.souidane.extra.PLAYBACK_STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.branerix.souidane.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.branerix.souidane.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.branerix.souidane.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.branerix.souidane.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * A remote item is retried while retryCount is below 2, so it gets two further attempts; the
     * count resets only when a prepare succeeds.
     */
    private static final int MAX_STREAM_RETRIES = 2;
    /**
     * Ducking sets both channels to 20% volume; focusRegained puts them back to full.
     */
    private static final float DUCK_VOLUME = 0.2f;
    /**
     * Instances add themselves in onCreate and remove themselves in onDestroy; lifecycle callbacks
     * and the posted delivery both run on the main thread, which keeps every access on one thread.
     */
    private static final ArrayList<AudioService> runningServices = new ArrayList<AudioService>();

    /**
     * Counts failed attempts for the current remote item; onPlaybackReady resets it.
     */
    public int retryCount;
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    MediaControl mediaControls;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * -1 means no deferred request; otherwise it holds the track index to play once a playlist
     * arrives.
     */
    private int pendingTrackIndex = -1;
    private AudioFocusRequest focusRequest;

    /**
     * Headphones being unplugged pause playback; pause(true) leaves a stopped player alone.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                pause(true);
        }
    };

    static void onPlaylistLoaded(final Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Posting to the main looper lets loaders deliver from any thread, and iterating over a copy
     * keeps the loop valid even if the service list changes during delivery.
     */
    private static void deliverPlaylist(final Playlist delivered) {
        if (delivered == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (final AudioService service : new ArrayList<AudioService>(runningServices))
                    service.onPlaylistDelivered(delivered);
            }
        });
    }

    private void onPlaylistDelivered(final Playlist delivered) {
        // A non-empty playlist already in place is kept, and an empty delivered playlist is
        // ignored.
        if ((playlist != null && playlist.size() > 0) || delivered.size() == 0)
            return;
        setPlaylist(delivered);
        // Replays the play request that play() deferred while the playlist was loading, then
        // clears it so it plays only once.
        if (pendingTrackIndex >= 0) {
            final int index = pendingTrackIndex;
            pendingTrackIndex = -1;
            playTrack(index);
        }
    }

    /**
     * Framework PlaybackState value that setPlayerState puts into the STATE_CHANGED broadcast for
     * Playing.
     */
    int getPlayState() {
        return PlaybackState.STATE_PLAYING;
    }

    int getPausedState() {
        return PlaybackState.STATE_PAUSED;
    }

    /**
     * These action strings are what onStartCommand matches against; notification or UI intents
     * must use the same values.
     */
    public String getPlayAction() {
        return "com.branerix.souidane.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.branerix.souidane.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.branerix.souidane.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.branerix.souidane.audio.action.SKIP";
    }

    public String getPreviousAction() {
        return "com.branerix.souidane.audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return "com.branerix.souidane.audio.action.REWIND";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a fresh binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this);
        // Registered in code so it lives only while the service runs; onDestroy unregisters it.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        // Removed from the list first, so a playlist delivery that runs later skips this instance;
        // focus and the foreground are then dropped after the player is released.
        runningServices.remove(this);
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        onFocusLost();
        leaveForeground();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action maps to one handler; an unknown action, or a null intent, does nothing.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getRewindAction().equals(action))
                rewind();
            else if ("com.branerix.souidane.audio.action.URL".equals(action))
                playUrl(intent);
            else if ("com.branerix.souidane.audio.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.branerix.souidane.audio.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    void play(final Intent intent) {
        final int requested = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Resumes only when paused with a player and either no index or the current one; paused on
        // track 3, a request for 3 resumes, while a request for 5 starts track 5 fresh.
        if (playerState == PlayerState.Paused && mediaPlayer != null
                && (requested == -1 || (playlist != null && requested == playlist.getCurrentIndex()))) {
            resume();
            return;
        }
        // With no playlist, the load PendingIntent is fired and the index (negative becomes 0)
        // waits in pendingTrackIndex until onPlaylistDelivered; without a load intent the request
        // is dropped.
        if (playlist == null || playlist.size() == 0) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingTrackIndex = Math.max(requested, 0);
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the deferred request as well.
                    pendingTrackIndex = -1;
                }
            }
            return;
        }
        int index = requested;
        // With no index given, plays the current track if its index is valid, else track 0.
        if (index == -1)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playTrack(index);
    }

    void pause(final boolean ignoreIfStopped) {
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            // Pausing needs a prepared player; before that, the Paused state alone stops
            // onPrepared from starting playback.
            if (prepared && mediaPlayer.isPlaying())
                mediaPlayer.pause();
            leaveForeground();
            onFocusLost();
            setPlayerState(PlayerState.Paused);
        } else if (playerState == PlayerState.Stopped && !ignoreIfStopped) {
            // Re-broadcasts Stopped so listeners refresh, even though nothing changed.
            setPlayerState(PlayerState.Stopped);
        }
    }

    void stop() {
        releasePlayer();
        // Clears autoResume so a later focus regain does not restart a stopped player.
        autoResume = false;
        leaveForeground();
        onFocusLost();
        setPlayerState(PlayerState.Stopped);
    }

    void skip() {
        if (playlist != null) {
            // MANUAL tells the playlist the user skipped; -1 means there is no next track, and
            // playback is left as it is.
            final int index = playlist.next(Playlist.PlaylistTrigger.MANUAL);
            if (index != -1)
                playTrack(index);
        }
    }

    private void previous() {
        if (playlist != null) {
            final int index = playlist.previous();
            if (index != -1)
                playTrack(index);
        }
    }

    void rewind() {
        // Does nothing unless the current player supports seeking, which live streams do not.
        seekTo(0);
    }

    void playUrl(final Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0)
            return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null)
            title = AudioItem.getFileName(url);
        final boolean remote = url.startsWith("http://") || url.startsWith("https://");
        startItem(new AudioItem(url, title, "", remote ? AudioItem.Type.URL : AudioItem.Type.FILE));
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing)
            pause(true);
    }

    void playIfPaused(final Intent intent) {
        if (playerState == PlayerState.Paused)
            play(intent);
    }

    /**
     * A null item for the index does nothing; the index is stored before the start so onCompletion
     * sees this track as current.
     */
    private void playTrack(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    private void startItem(final AudioItem item) {
        // Order: release the old player, announce Preparing and the new track, ask for focus, then
        // build the new player with its listeners.
        releasePlayer();
        currentItem = item;
        streaming = false;
        setPlayerState(PlayerState.Preparing);
        onTrackChanged(item.path);
        onFocusGained();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer player) {
                AudioService.this.onSeekComplete();
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer player, final int what, final int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                    onBufferingStarted();
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                    onBufferingEnded();
                return false;
            }
        });
        // setAudioAttributes exists from API 21; older versions fall back to the music stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        else
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                // The playlist folder is joined in front: folder "audio" and path "a.mp3" open
                // "audio/a.mp3"; with no folder the path is used as it is.
                final String assetPath = (folder == null || folder.length() == 0) ? item.path : folder + "/" + item.path;
                final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer allows the caller to close the descriptor once setDataSource
                    // returns, so it is closed right away.
                    descriptor.close();
                }
            } else {
                // A cached copy of a remote item is played from disk; streaming is true only for a
                // remote item with no cached file.
                final String cached = item.isRemote() ? AudioCacheService.getCachedPath(item.path) : null;
                streaming = item.isRemote() && cached == null;
                mediaPlayer.setDataSource(cached != null ? cached : item.path);
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // A failure while opening the source goes through the same retry-or-stop path as a
            // player error.
            failPlayback();
        }
    }

    private void resume() {
        onFocusGained();
        // Not yet prepared: marks Preparing so onPrepared starts playback when the player is
        // ready.
        if (!prepared) {
            setPlayerState(PlayerState.Preparing);
            return;
        }
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
        updateNotification(getPlayingText());
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Clearing mediaControls turns seekTo into a no-op until the next prepare succeeds.
        mediaControls = null;
    }

    private void failPlayback() {
        releasePlayer();
        // Only remote items are retried, by rebuilding the player from scratch; local or asset
        // failures stop at once.
        if (currentItem != null && currentItem.isRemote() && retryCount < MAX_STREAM_RETRIES) {
            retryCount++;
            startItem(currentItem);
            return;
        }
        leaveForeground();
        onFocusLost();
        setPlayerState(PlayerState.Stopped);
        // After the stop, so that the screen shows the message instead of blanking the title.
        onPlaybackError();
    }

    private void leaveForeground() {
        // STOP_FOREGROUND_REMOVE needs API 24; the boolean form on older versions also removes the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(STOP_FOREGROUND_REMOVE);
        else
            stopForeground(true);
    }

    private String getPlayingText() {
        // The track title followed by the playing label in parentheses.
        return getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // A pause during preparation keeps the state Paused and shows no notification;
        // onPlaybackReady still marks the player prepared so a later resume can start it.
        if (playerState != PlayerState.Paused) {
            setPlayerState(PlayerState.Playing);
            updateNotification(getPlayingText());
        }
        onPlaybackReady();
    }

    void onPlaybackReady() {
        prepared = true;
        retryCount = 0;
        // Live streams get no capabilities, so seekTo and rewind do nothing on them.
        mediaControls = new MediaControl(mediaPlayer, currentItem != null && currentItem.type.isLiveStream()
                ? EnumSet.noneOf(MediaControl.Capability.class) : EnumSet.of(MediaControl.Capability.SEEK_TO));
        // Starts only when the state is Playing; a Paused state set during preparation leaves the
        // player idle.
        if (playerState == PlayerState.Playing)
            mediaPlayer.start();
        // Broadcasts the title and starting position once the track is ready.
        onPlaybackProgress(getNowPlayingText(), mediaPlayer.getCurrentPosition());
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // A track that is not the playlist's current item (for example, one started by playUrl)
        // stops at its end instead of advancing the list.
        if (playlist == null || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            stop();
            return;
        }
        // AUTOMATIC tells the playlist the track ended on its own; -1 means the list is finished,
        // so playback stops.
        final int index = playlist.next(Playlist.PlaylistTrigger.AUTOMATIC);
        if (index == -1)
            stop();
        else
            playTrack(index);
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        failPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void setPlayerState(final PlayerState state) {
        // Mirrors the state into the playlist so the two stay in step.
        playerState = state;
        if (playlist != null)
            playlist.playerState = state;
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is always 0, and PLAYBACK_STATE is added only for Playing and Paused.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        if (state == PlayerState.Playing)
            intent.putExtra(EXTRA_PLAYBACK_STATE, getPlayState());
        else if (state == PlayerState.Paused)
            intent.putExtra(EXTRA_PLAYBACK_STATE, getPausedState());
        broadcast(intent);
    }

    void updateNotification(final String text) {
        final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is created once and reused
        // after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(text)
                .setOngoing(true);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists only from API 23; older versions pass 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        // Each call posts the notification under the same id, so it replaces the previous text
        // while keeping the service in the foreground.
        startForeground(R.id.audio_player_notification, builder.build());
    }

    String getTrackTitle() {
        if (currentItem == null)
            return "";
        // An empty or missing title falls back to the file name of the path.
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return AudioItem.getFileName(currentItem.path);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onPlaybackProgress(final String text, final long position) {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        // Position is sent as an int; onPlaybackReady passes the player's current position.
        intent.putExtra(EXTRA_SEEK_POSITION, (int)position);
        broadcast(intent);
    }

    protected void onBufferingStarted() {
        broadcast(new Intent(BROADCAST_BUFFERING_STARTED));
    }

    protected void onBufferingEnded() {
        broadcast(new Intent(BROADCAST_BUFFERING_ENDED));
    }

    protected void onSeekComplete() {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Sends -1 when the player is not prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    protected void onPlaybackError() {
        final Intent intent = new Intent(BROADCAST_ERROR);
        // The message is built from the current track title.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, getTrackTitle()));
        broadcast(intent);
    }

    protected void onTrackChanged(final String pathOrUrl) {
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_URL, pathOrUrl);
        broadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * The kind of focus asked for by the stream-based call before API 26.
     */
    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, so abandoning focus passes the same object that requested it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void onFocusGained() {
        // Already focused, or no helper, means nothing to do; the state becomes Focused only if
        // focus is granted, so a refused request is tried again next time.
        if (focusState == FocusState.Focused || focusListener == null)
            return;
        // API 26 and later use the AudioFocusRequest form; older versions use the stream-type
        // form.
        final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted)
            focusState = FocusState.Focused;
    }

    void onFocusLost() {
        if (focusState != FocusState.Focused || focusListener == null)
            return;
        // Uses the same API split as onFocusGained, so the abandon matches how focus was
        // requested.
        final boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getAudioFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned)
            focusState = FocusState.NoFocus;
    }

    void duck() {
        // Ignored until the player is prepared.
        if (prepared)
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
    }

    void focusTaken(final boolean transientLoss) {
        // Marked NoFocus first, so the onFocusLost call inside pause does not abandon focus that
        // is already gone.
        focusState = FocusState.NoFocus;
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            pause(true);
            // Set after pause, so that only a transient loss resumes when focus comes back.
            autoResume = transientLoss;
        }
    }

    void focusRegained() {
        // Restores full volume after a duck, then resumes only a pause that was caused by a
        // transient loss.
        focusState = FocusState.Focused;
        if (prepared)
            mediaPlayer.setVolume(1f, 1f);
        if (autoResume && playerState == PlayerState.Paused) {
            autoResume = false;
            resume();
        }
    }

    public PlayerState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // Copies the service's current state into the new playlist so the two agree from the
        // start.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = playerState;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        // -1 while no player is prepared.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(final int position) {
        // Seeks only when the prepared player's controls support SEEK_TO.
        if (mediaControls != null && mediaControls.supports(MediaControl.Capability.SEEK_TO))
            mediaControls.seekTo(position);
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
