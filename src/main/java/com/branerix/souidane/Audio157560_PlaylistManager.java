/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast through LocalBroadcastManager. The most recently loaded
 * or expanded Playlist is kept in a static field, and a PlaylistStatus name is written to private
 * SharedPreferences, so other code can query progress through the static helpers without a service
 * instance. Loading reads a file through Playlist.PlaylistLoader and checks its age. Expanding
 * requires a current playlist, adds tracks from resource string arrays through
 * Playlist.PlaylistExpander, and can save the result afterwards. Cancel requests are caught in
 * onStartCommand, on the main thread, which sets flags that the worker thread checks.
 */
package com.branerix.souidane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background Service responsible for Loading, Saving, and Expanding playlists.
 */
public class Audio157560_PlaylistManager extends IntentService {
	/**
	 * Public extras used in request intents; the four resource ID extras fall back to 0 when
	 * absent, and FILENAME_EXTRA is also reused in outgoing broadcasts.
	 */
	public static final String FILES_RES_ID_EXTRA = "com.branerix.souidane.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.branerix.souidane.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.branerix.souidane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.branerix.souidane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EXTRA = "com.branerix.souidane.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.branerix.souidane.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.branerix.souidane.Audio157560.PlaylistManager";
	private static final String LOAD_PLAYLIST_ACTION = "com.branerix.souidane.Audio157560.PlaylistManager.action.LOAD";
	private static final String LOAD_PLAYLIST_BROADCAST = "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String LOADING_FAILED_BROADCAST = "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPAND_PLAYLIST_ACTION = "com.branerix.souidane.Audio157560.PlaylistManager.action.EXPAND";
	private static final String EXPAND_PLAYLIST_BROADCAST = "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String SAVE_PLAYLIST_ACTION = "com.branerix.souidane.Audio157560.PlaylistManager.action.SAVE";
	private static final String SAVE_PLAYLIST_BROADCAST = "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String CANCEL_ACTION = "com.branerix.souidane.Audio157560.PlaylistManager.action.CANCEL";
	private static final String ERROR_BROADCAST = "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_ID_EXTRA = "com.branerix.souidane.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.branerix.souidane.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.branerix.souidane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Shared by every instance. It is set on a successful load or expand, or through
	 * setCurrentPlaylist, and it is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy and sendError
	 * may read it on a thread other than the worker.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can mark an in-flight
	 * load or expansion as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio157560_PlaylistManager() {
		super("Audio157560_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * would instead default to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio157560_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns a Playlist only when the status becomes FRESH. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliS) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// The clock is read before load runs, so the time spent loading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// If the load is cancelled, null is returned and the status is left as the caller
			// set it. A failed load also returns null, with ERROR_LOADING.
			if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
				// Example with a one-day limit of 86,400,000 ms: a file stamped two hours before
				// now gives age 7,200,000, which is FRESH. A timestamp later than now gives a
				// negative age, which is STALE.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMilliS <= 0 || (age >= 0 && age <= maxAgeMilliS)) {
					// we have a potential playlist, recreate it from what
					// has been loaded:
					newPlaylist = new Playlist(playlistLoader, this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnf) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Reads the persisted status, not the instance field, and returns UNKNOWN when nothing has
	 * been stored. Enum valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFS_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an error
	 * broadcast. On success it returns early so the error path is skipped. While the status is
	 * SAVING, onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(filename, null);
	}

	/**
	 * Updates both the field and the preferences, so the in-process value and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(STATUS_KEY, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(SAVE_PLAYLIST_BROADCAST);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastMsg);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after this one sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status name, so callers set the failure status before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(ERROR_BROADCAST);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastMsg.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastMsg.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcastMsg);
	}

	static Playlist getCurrentPlaylist() {
		return Audio157560_PlaylistManager.currentPlaylist;
	}

	/**
	 * These three helpers read the persisted status, so they work from any component with a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio157560_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio157560_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio157560_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this, and the service lifecycle runs onCreate before any
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop what you're doing if not saving!
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
			// The loader is cancelled only when it is pending or running and no save is in
			// progress, so a save started by the worker is not interrupted here.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// An expander that is still pending or running is cancelled through its own cancel method.
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle each start request in the background
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// The LOADING status is stored first, so isLoadingOrExpanding reports true for the
			// whole load.
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips the load entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the service flag, the loader's cancelled state or the expander's
					// cancelled state turns the result into CANCELLED_LOADING, even when a
					// playlist was built. AudioService has already been notified inside
					// loadPlaylist by then.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							Intent broadcastMsg = new Intent();
							broadcastMsg.setAction(LOAD_PLAYLIST_BROADCAST);
							broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this success path, so failed
							// or stale loads keep the previous one.
							currentPlaylist = newPlaylist;
							broadcastMsg.putExtra(FILENAME_EXTRA, filename);
							broadcastMsg.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastMsg);
						} else {
							Intent broadcastMsg = new Intent();
							broadcastMsg.setAction(LOADING_FAILED_BROADCAST);
							broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastMsg.putExtra(STATUS_EXTRA, status.name());
							broadcastMsg.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(broadcastMsg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String existingFile = intent.getStringExtra(FILENAME_EXTRA);
					// Only the empty string is excluded here. A null filename passes this test
					// along with the boolean extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(existingFile);
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, currentPlaylistId);
					} else if (playlist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// Stored in the field before the slow work starts, so a cancel request
							// can reach it during expand.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(trackTypesResId);
							// carry over the current playlist's saved info,
							// then expand with the resource arrays.
							playlistExpander.savedFiles = playlist.savedFiles;
							// The saved fields are assigned before addTracks and expand, so the
							// expansion sees the current playlist's saved tracks.
							playlistExpander.savedDescriptions = playlist.savedDescriptions;
							playlistExpander.savedTitles = playlist.savedTitles;
							playlistExpander.savedTypes = playlist.savedTypes;
							playlist = playlistExpander.addTracks(files, titles, descriptions, types).expand();
						} else {
							playlist = null;
						}
					}
					// This is checked after expand returns, so a cancel that arrives mid-expansion
					// yields CANCELLED_EXPANDING whatever playlist was returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, currentPlaylistId);
					} else if (playlist != null) {
						// Set to EXPANDED before any save, after which savePlaylist moves the
						// status to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it is announced.
						AudioService.onPlaylistExpanded(playlist);
						// store playlist in a static variable and announce it
						Intent broadcastMsg = new Intent();
						broadcastMsg.setAction(EXPAND_PLAYLIST_BROADCAST);
						broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastMsg.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(broadcastMsg);
						if (saveAfterExpanding) {
							savePlaylist(playlist, existingFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is no ID to report, so the error broadcast
					// carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load, expand or setCurrentPlaylist call left
				// in the static field.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// ignore requests to cancel other than from onStartCommand
			}
		}
	}

	/*
	 * Called when a client calls startService(); cancel requests are handled here right away.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. super still queues the CANCEL intent, which onHandleIntent then ignores.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
