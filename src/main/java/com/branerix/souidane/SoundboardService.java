/*
 * Adapts the inherited AudioService to a soundboard: it supplies the action strings, the state
 * codes 1 and 2 and a transient, duckable focus type. Intents reach onStartCommand, which matches
 * the action and calls the matching inherited playback method. Audio focus is requested and
 * abandoned through focusListener, using one cached AudioFocusRequest on API 26 and later or the
 * stream type before that. A receiver registered in onCreate turns the audio-becoming-noisy
 * broadcast into a pause intent fed straight into onStartCommand. Progress, buffering, seek, error
 * and track-change callbacks do nothing.
 */
package com.branerix.souidane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final int getPlayState() {
		return 1;
	}
	
	@Override
	final int getPausedState() {
		return 2;
	}
	
	// Restarts the current sound from the beginning when it is already playing
	@Override
	final void play(final Intent intent)
	{
		// The rewind happens only when mediaControls exists and supports SEEK_TO. Otherwise
		// super.play runs without the seek.
		if (playerState == PlayerState.Playing)
		{
			if (mediaControls != null
			    && mediaControls.supports(MediaControl.Capability.SEEK_TO))
				mediaControls.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public final String getPlayAction()
	{
		return "com.branerix.souidane.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.branerix.souidane.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.branerix.souidane.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.branerix.souidane.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.branerix.souidane.soundboard.action.REWIND";
	}

	/**
	 * Built lazily by getAudioFocusRequest and then reused, so the request and the abandon calls
	 * both get the same object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final int getFocusGain()
	{
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
	}

	@Override
	protected final void onPlaybackProgress(final String text, final long position)
	{
		/* NOP */
	}

	@Override
	protected final void onBufferingStarted()
	{
		/* NOP */
	}

	@Override
	protected final void onBufferingEnded()
	{
		/* NOP */
	}

	@Override
	protected final void onSeekComplete()
	{
		/* NOP */
	}

	@Override
	protected final void onPlaybackError()
	{
		/* NOP */
	}

	@Override
	protected final void onTrackChanged(final String pathOrUrl)
	{
		/* NOP */
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest
				.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void onFocusLost()
	{
		// On API 26 and later the request object is used; older versions use the plain abandon
		// call. focusState drops to NoFocus only if abandoning succeeds, so a failed call leaves
		// it Focused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (focusState == FocusState.Focused
			    && focusListener != null
			    && focusListener.abandonFocus(getAudioFocusRequest()))
			{
				focusState = FocusState.NoFocus;
			}
		}
		else if (focusState == FocusState.Focused
		         && focusListener != null
		         && focusListener.abandonFocus())
		{
			focusState = FocusState.NoFocus;
		}
	}

	@Override
	final void onFocusGained()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// A request is skipped when focus is already held. The state becomes Focused only when
			// the request returns true.
			if (focusState != FocusState.Focused
			    && focusListener != null
			    && focusListener.requestFocus(getAudioFocusRequest()))
			{
				focusState = FocusState.Focused;
			}
		}
		else
		{
			if (focusState != FocusState.Focused
			    && focusListener != null
			    && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = FocusState.Focused;
			}
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// The pause intent names AudioService and carries the IGNORE_PAUSE_IF_STOPPED
				// extra. It is passed directly to onStartCommand, which routes it to pause(true),
				// and the service is never started through the system.
				Intent audioIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				audioIntent.putExtra("com.branerix.souidane.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(audioIntent, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The receiver is registered on the application context, so onDestroy unregisters it from
		// that same context. Failures in either step are swallowed.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception exc) {}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception exc) {}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent and any action that matches none of the branches are ignored.
		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// it is killed.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (getPlayAction().equals(action))
			{
				play(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getSkipAction().equals(action))
			{
				skip();
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getRewindAction().equals(action))
			{
				rewind();
			}
			else if ("com.branerix.souidane.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("com.branerix.souidane.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.branerix.souidane.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer)
	{
		// The notification shows the track title followed by the audio_notification_playing string
		// in parentheses. Readiness is signalled only after the state and notification are
		// updated.
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle()+ " ("+getString(R.string.audio_notification_playing)+")");
		onPlaybackReady();
	}
}
