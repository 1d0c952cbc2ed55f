/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and controls a bound AudioService through intents and direct calls, while a bound
 * AudioCacheService tracks downloads. onStart binds both services and registers three local
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters, so the
 * service fields are usable only between those calls and after the connection callbacks run. The
 * playlist is either built from resource arrays in onCreate or delivered by playlist-manager
 * broadcasts after load or expand intents, and each arrival is pushed to the service, the adapter
 * and the player strip. Long-press entries lead to sound setting behind two permission steps,
 * sharing, downloads and a two-dialog track-info fetch whose state survives recreation through the
 * saved instance state.
 */
package com.branerix.souidane;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio Activity
 */
public class Audio157560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
    /**
     * Shared by all instances; isParentReachable uses it to test whether the current theme is the
     * material one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so a non-null field means that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Position of this class in the activity_000_classes resource array, found in onCreate by full
     * class name; it stays -1 when no entry matches, and both share paths pass it to look up this
     * screen's short name.
     */
    int activityIndex = -1;
    private static boolean enabled = true;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than from
     * resource arrays built here; it gates saving in onStop and refetching in onRestart, and is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service exist; the
     * service connection and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;

    // Main Views.
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * service's now-playing text may replace it, and saved across recreation.
     */
    private String statusText;
    private int toolbarSwatchColor;

    /**
     * serviceBindRequested marks a bindService call already made, serviceBound a live connection.
     * onStart binds only when both are false and onStop unbinds when either is true, which keeps
     * each bind paired with one unbind.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts the spinner once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept at all; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * The sound request being carried through the permission steps: type 1, 2 or 3 for ringtone,
     * notification or alarm, and the playlist position. -1 in both means nothing is pending; every
     * ending of the flow resets both together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * State of the track-info dialog (id 2). The text fields are filled by the fetch results, read
     * by onPrepareDialog and saved by onSaveInstanceState so the dialog content survives
     * recreation; trackInfoScrollY is the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; set by the context menu before
     * showDialog(3) and cleared by the result and cancel paths. While set, onSaveInstanceState
     * stores it under GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * URL of the last stream whose metadata could not be read; a later info request for the same
     * URL skips the fetch and shows an empty result. It can be written from task callbacks, and
     * volatile makes each write visible to reads on other threads.
     */
    volatile String lastBadStreamUrl;

    /**
     * Playlist shown by this screen. After the player connection adopts the service's instance,
     * this and the service's playlist can be the same object, so index and order changes made here
     * reach the service.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by onServiceConnected and cleared in onDestroy; nearly every control checks it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * Bound download cache, cleared in onStop. While null, download, delete and download-then-play
     * requests are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi pendingCacheTask;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * accentColor tints play, pause, previous, next, the title and both time views, and the active
     * shuffle and repeat indicators; dimColor tints inactive indicators. applyToolbarColors
     * recomputes both from onCreate and onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    private ServiceConnection playerConnection;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;

    /**
     * Switches for which long-press entries are offered; onCreateContextMenu and
     * onContextItemSelected both check them, and shareActionEnabled decides whether share sits in
     * the action bar or is removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blinks the current-time view while playback of this playlist is paused; blinkVisible is the
     * visibility the next tick applies.
     */
    private BlinkHandler blinker;
    private boolean blinkVisible = false;

    /**
     * Posted on the seek bar once a second while the service plays, moving the bar and the time
     * text.
     */
    private Runnable progressUpdater;
    /**
     * Created on the thread that constructs the activity; task callbacks post dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once both playlist and
     * service exist, then reset to -1 so it starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Newest cache sync task; cancelled when a new one replaces it and in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds the callbacks that later lifecycle calls depend on: the two service connections, the
     * blink tick and the progress updater. No views exist yet when this runs, so each callback
     * looks up or null-checks the views it touches.
     */
    public Audio157560() {
        this.serviceBindRequested = false;
        this.serviceBound = false;
        this.playerConnection = new ServiceConnection() {
            //called when the connection with the service is established
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder carries a reference to the service object; the cast expects the
                // service to return a ServiceBinder.
                Audio157560.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio157560.this.serviceBound = true;

                // The seek bar is refreshed first so the strip reflects the newly reachable
                // service before any playlist syncing.
                Audio157560.this.updateSeekBar();
                // A paused service already playing this playlist means the screen came back during
                // a pause, so the time text starts blinking at once.
                if (audioService != null && Audio157560.this.isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio157560.this.startBlinking();
                }

                // If the service holds a non-empty playlist that is the same playlist as this one,
                // the screen adopts the service's instance so both share one index and shuffle
                // order. If the service has none or an empty one, it gets this screen's playlist.
                // A non-empty, different service playlist is left untouched.
                if (playlist != null && audioService != null) {
                    final Playlist p = Audio157560.this.audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            // retryCount is zeroed and auto-resume turned off whenever the service
                            // takes or shares this playlist, as playTrack also does.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        Audio157560.this.audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // An index from the AutoPlayTrack extra takes priority over pendingAutoPlay;
                    // both are cleared so a later reconnect does not start the track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                // getShuffleMode and getRepeatMode prefer the saved preferences, so the icons
                // follow the stored choice rather than the service's own modes.
                Audio157560.this.updateShuffleIcon(getShuffleMode());
                Audio157560.this.updateRepeatIcon(getRepeatMode());
            }

            //called when the connection with the service disconnects unexpectedly
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // serviceBindRequested stays true here, so onStop still calls unbindService for
                // this connection; audioService keeps its last value.
                Audio157560.this.serviceBound = false;
            }
        };

        // On connect, switches the cache service to the shared cache file, hands this screen's own
        // cache file off for merging, and then starts a cache sync pass.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio157560.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio157560.this.cacheBound = true;

                // Switch the service to the shared cache file.
                final AudioCacheService cache = Audio157560.this.cacheService;
                final String filename = "audio_cache.dat";
                // Before switching, a non-empty current file name has its map registered and saved
                // so its entries are kept; with no current name the shared file is set with true
                // as the second argument instead. Nothing is switched when the shared file is
                // already current.
                if (cache.cacheMap != null) {
                    if (!filename.equals(cache.currentFilename)) {
                        if (cache.currentFilename != null && cache.currentFilename.length() > 0) {
                            AudioCacheService.registerCacheMap(cache.currentFilename, cache.cacheMap);
                            cache.saveCache(cache.currentFilename);
                            cache.setCurrentFile(filename, false);
                        } else {
                            cache.setCurrentFile(filename, true);
                        }
                    }
                } else {
                    cache.setCurrentFile(filename, false);
                }

                // Merge this activity's own cache file into the shared one.
                // This activity's own cache file is handed to AudioCacheLoader to be merged into
                // the shared file and then deleted. It is skipped when wasNotFound reports the
                // file as missing, or when that file is already the current one.
                final String activityFilename = "Audio157560_cache.dat";
                if (!AudioCacheService.wasNotFound(cache, activityFilename)) {
                    if (!activityFilename.equals(cache.currentFilename)) {
                        final Intent loader = new Intent(cache, AudioCacheLoader.class);
                        loader.putExtra("com.branerix.souidane.extra.FILENAME", activityFilename);
                        loader.putExtra("com.branerix.souidane.extra.MERGE_AND_DELETE", true);
                        cache.startService(loader);
                    }
                }
                // Runs after the current file is settled, so the sync pass reads the shared file's
                // entries.
                Audio157560.this.synchronizeCache();
            }

            //called when the connection with the service disconnects unexpectedly
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the pending task reference is dropped; cacheService stays set until onStop
                // clears it.
                Audio157560.this.cacheBound = false;
                pendingCacheTask = null;
            }
        };

        // Each tick flips the time view between visible and invisible; startBlinking posts the
        // first tick and stopBlinking makes the view visible again.
        this.blinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reads the player position once per run; it does nothing when the service or the seek bar
        // reference is gone, which also ends the chain after onStop drops the bar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio157560.this.audioService != null) {
                    if (Audio157560.this.seekBar != null) {
                        final int pos = Audio157560.this.audioService.getCurrentPosition();
                        // getCurrentPosition returns -1 when there is no position; the bar then
                        // receives -1 and the text shows 0:00. The run re-posts itself only while
                        // playing, so the chain ends on pause or stop and updateSeekBar starts it
                        // again.
                        if (pos != -1) {
                            Audio157560.this.seekBar.setProgress(pos);
                            Audio157560.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio157560.this.seekBar.setProgress(pos);
                            Audio157560.this.setCurrentTimeText("0:00");
                        }
                        // post this again in a second
                        if (Audio157560.this.audioService.isPlaying())
                            Audio157560.this.seekBar.postDelayed(Audio157560.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    // Callback used when an item in the playlist is selected.
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so only a real row starts playback and logs the Play
        // event.
        if (position >= 0) {
            this.playTrack(position);

            Analytics.logEvent("Audio", "Play", "Audio157560");
        }
    }

    /**
     * Builds the share text for one track: the title, then any of artist, album and year in
     * parentheses joined by commas, then the path for remote items. For title Song, artist Ann, no
     * album and year 1999 the text is Song (Ann, 1999); a remote item adds a space and its URL.
     * With no title the path alone is used, and a null item gives an empty description. The result
     * is wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    final String url = item.path;
                    if (title.length() > 0) title += " ";
                    title += url;
                }

                desc = title;
            } else {
                String url = item.path;
                if (url != null && url.length() > 0)
                    desc = item.path;
            }
        }

        return this.getString(R.string.listening_to, desc);
    }

    /**
     * Storage step of setting a sound, reached once WRITE_SETTINGS is available: records the
     * request, then asks for WRITE_EXTERNAL_STORAGE when it is missing, through an explanation
     * dialog when the platform says one should be shown. The type (1, 2 or 3) doubles as the
     * permission request code, so onRequestPermissionsResult knows which sound to set. With the
     * permission already held, the sound is set at once and the pending pair cleared.
     */
    private void requestSetSound(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio157560.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio157560.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Audio157560.this.showConfirmDialog(Audio157560.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the type stored above, because
                                // this listener runs only after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio157560.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio157560.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1 to 3 map to RingtoneManager's ringtone, notification and alarm types; any
            // other value sets nothing but still clears the pending pair.
            switch (type) {
                case 1:
                    Audio157560.this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    Audio157560.this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    Audio157560.this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file. The outcome
     * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and the
     * second one leads to an expansion from resources.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.branerix.souidane.Audio157560.PlaylistManager.action.LOAD", null, Audio157560.this, Audio157560_PlaylistManager.class);
        loadIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.FILENAME", "Audio157560_playlist.json");
        // The age limit is in milliseconds. onCreate and onRestart pass one day.
        loadIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio157560.this.startService(loadIntent);
    }

    /**
     * Result path for stream metadata: clears the request, then on the handler's thread closes the
     * progress dialog, fills the dialog fields and opens the info dialog (id 2). Artist, album and
     * year are emptied here in every case. With real metadata the song title follows the track
     * title after two line separators, so title Radio with song Tune reads Radio, a blank line,
     * then Tune, and the five listener and bitrate lines form the stream status text.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio157560.this.removeDialog(3);

                    String shoutcast;
                    // StreamMetadata.empty() is compared by reference; onPrepareDialog passes that
                    // object for a stream URL recorded as bad, which leaves only the item title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            Audio157560.this.trackTitle = item.title + nl + nl + metadata.getSongTitle();
                        else
                            Audio157560.this.trackTitle = item.title;

                        // A non-zero metadata.online selects the online status string; the next
                        // four lines are localized strings filled from the listener counts and
                        // bitrate.
                        shoutcast = Audio157560.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                Audio157560.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                Audio157560.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                Audio157560.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                Audio157560.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio157560.this.trackTitle = item.title;
                        shoutcast = "";
                    }

                    Audio157560.this.trackShoutcast = shoutcast;
                    Audio157560.this.trackArtist = "";
                    Audio157560.this.trackAlbum = "";
                    Audio157560.this.trackYear = "";
                    Audio157560.this.trackDescription = item.description;
                    Audio157560.this.trackInfoScrollY = 0;
                    Audio157560.this.showingTrackInfo = true;
                    Audio157560.this.showDialog(2);
                }
            });
        }
    }

    // The tag result, the no-tags result and the failure toast of an asset or file track's info.
    private void setTrackInfoResults(final MetadataTask task, final AudioItem item) {
        // Attaches the three result handlers used by asset and file metadata tasks. The track-info
        // handler copies tag fields when info is present and blanks them otherwise, then opens a
        // fresh info dialog; the no-tags handler gives the same blank result; the failure handler
        // closes the progress dialog and shows a toast.
        task.item = item;
        task.trackInfoCallback = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(final TrackInfo paramTrackInfo) {
                Audio157560.this.removeDialog(3);
                clearTrackInfoRequest();
                Audio157560.this.trackTitle = item.title;
                if (paramTrackInfo != null) {
                    Audio157560.this.trackArtist = paramTrackInfo.artist;
                    Audio157560.this.trackAlbum = paramTrackInfo.album;
                    Audio157560.this.trackYear = paramTrackInfo.year;
                } else {
                    Audio157560.this.trackArtist = "";
                    Audio157560.this.trackAlbum = "";
                    Audio157560.this.trackYear = "";
                }
                Audio157560.this.trackShoutcast = "";
                Audio157560.this.trackDescription = item.description;
                resetTrackInfoScroll();
                Audio157560.this.showingTrackInfo = true;
                // The old info dialog is removed before showDialog(2), so onCreateDialog inflates
                // a new trackInfoView and onPrepareDialog fills that one.
                discardTrackInfoDialog();
                Audio157560.this.showDialog(2);
            }
        };
        task.noTagsResult = new Runnable() {
            @Override
            public final void run() {
                // Same result as the track-info callback given null info, except that
                // discardTrackInfoDialog runs before the fields are filled.
                Audio157560.this.removeDialog(3);
                clearTrackInfoRequest();
                discardTrackInfoDialog();
                Audio157560.this.trackTitle = item.title;
                Audio157560.this.trackArtist = "";
                Audio157560.this.trackAlbum = "";
                Audio157560.this.trackYear = "";
                Audio157560.this.trackShoutcast = "";
                Audio157560.this.trackDescription = item.description;
                resetTrackInfoScroll();
                Audio157560.this.showingTrackInfo = true;
                Audio157560.this.showDialog(2);
            }
        };
        task.failureResult = new Runnable() {
            @Override
            public final void run() {
                Audio157560.this.removeDialog(3);
                Toast.makeText(Audio157560.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    // The fetch has ended, so onSaveInstanceState no longer stores "GettingTrackInfo".
    private void clearTrackInfoRequest() {
        infoTask = null;
        trackInfoItem = null;
    }

    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // A fresh info dialog is built for each result.
    private void discardTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Tints the shuffle button: dim for SEQUENTIAL and accent for SHUFFLE. The drawable is reset
     * to the shuffle icon except in SHUFFLE, which keeps the current drawable; a layout without
     * the button makes this a no-op.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists that may be in use, updates the icon, stores the
     * mode under PLAYLIST_MODE and shows the optional text. When shuffling, this screen's playlist
     * is reshuffled first and the service's playlist copies that order when the sizes fit, so the
     * list on screen and the playback order agree; otherwise the service playlist shuffles on its
     * own.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // Example: a 10-item service playlist reuses a 10-entry order from this screen,
                // while a 12-item one reshuffles by itself; an empty or item-less service playlist
                // also takes the copy.
                if (playlist != null) {
                    // Reuse this activity's shuffle order if it fits the service's playlist.
                    if (playlist.shuffleOrder != null && (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size())) {
                        needShuffle = false;
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }
                if (needShuffle)
                    p.shuffle();
            }
        }
        Audio157560.this.updateShuffleIcon(mode);

        // Save shuffle mode to shared preferences.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Display toast message.
        if (modeText != null && modeText.length() > 0)
            showToast(modeText);
    }

    /**
     * Shows the one-track icon for ONE_TRACK and the plain repeat icon for the other modes; OFF
     * ends dim, ONE_TRACK and ALL_TRACKS end with the accent tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and this screen's playlist, updates the icon, stores
     * it under REPEAT_MODE and shows the optional text; the menu callers pass null, so they show
     * no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String modeText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        Audio157560.this.updateRepeatIcon(mode);

        // Save repeat mode to shared preferences.
        final SharedPreferences prefs = Audio157560.this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Display toast message.
        if (modeText != null && modeText.length() > 0)
            showToast(modeText);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps play and pause mutually exclusive. Pause shows only when the caller reports playing
     * and the service is on this screen's playlist, so playback started from another screen leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL and for the URL held in lastBadStreamUrl, so those items skip the
     * network fetch and show an empty result.
     */
    private boolean isNotLastBadStream(final String url) {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Settings step of setting a sound, used when the app cannot yet write system settings:
     * records the request and, on OK, opens the system screen for this package with request code
     * 50. onActivityResult then continues with requestSetSound if the grant was given. Cancel,
     * back or any non-OK button clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.branerix.souidane"));
                        Audio157560.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused toast is given the new text and
     * shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls, where -1 means no swatch. When no swatch is given and no
     * toolbar theme is found, accentColor keeps its previous value. dimColor is derived from the
     * accent through the toolbar theme when one exists and equals the accent otherwise.
     */
    private void applyToolbarColors(final int swatchColor) {
        // The accent color is the swatch color or, if there is none, the toolbar theme's color.
        // The shuffle and repeat indicators use a dimmed variant of it.
        if (swatchColor != -1) {
            accentColor = swatchColor;
        } else {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, themeId));
            }
        }
        dimColor = accentColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.getThemeContext(this, themeId), accentColor);
        }

        final ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);
        final TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(accentColor);
        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(accentColor);
    }

// === Methods that use the current playlist

    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Final step of setting a sound. It checks for mounted external storage, a playlist, a
        // valid index, a non-live item and, for the ringtone type only, a phone radio, then starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
        // failed check shows its own toast; the service reports back through broadcasts to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs it, matching the entry hidden in
                        // onCreateContextMenu.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.branerix.souidane.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.branerix.souidane.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.branerix.souidane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final String typeName = this.getSoundTypeName(ringtoneType);
                        final String unable = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = this.getSoundTypeName(ringtoneType);
            final String unable = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and keeps it; onStop drops the title view and seek bar
     * references but not this one.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Starts a track of this playlist: moves the playlist's index, then, if the adapter has an
     * item at that position and the service is known, gives the service this playlist and sends
     * the play intent with the index. If the connection is not live, it also binds with the same
     * intent so onServiceConnected refreshes the strip; with a live one it refreshes the seek bar
     * directly. Without a service the index still moves but nothing plays.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null) {
            if (audioService == null)
                return;

            Audio157560.this.audioService.setPlaylist(playlist);
            Audio157560.this.audioService.retryCount = 0;
            Audio157560.this.audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio157560.this, audioService.getClass());
            intent.putExtra("com.branerix.souidane.extra.TRACK_INDEX", index);

            Audio157560.this.startService(intent);

            // Clear this so we won't keep links to a no-longer-needed view.
            titleView = null;

            if (!Audio157560.this.serviceBound) {
                //bind the service
                Audio157560.this.serviceBindRequested = true;
                Audio157560.this.bindService(intent, Audio157560.this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio157560.this.updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(id);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

// === Playlist methods

    private void expandPlaylist() {
        // Rebuilds the playlist through the playlist manager service. A playlist built with only
        // this screen's id, modes and owner class is set as the manager's current playlist, then
        // the resource array ids to expand from are sent, with the result to be saved. The list
        // arrives as PLAYLIST_EXPANDED; the refresh spinner runs until that or an ERROR_EXPANDING
        // status hides it.
        final Intent expandIntent = new Intent("com.branerix.souidane.Audio157560.PlaylistManager.action.EXPAND", null, Audio157560.this.getApplicationContext(), Audio157560_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio157560/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio157560_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio157560_track_files);
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio157560_track_titles);
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio157560_track_descriptions);
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio157560_track_types);
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.FILENAME", "Audio157560_playlist.json");
        expandIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio157560.this.startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Installs or updates the adapter with the current playlist, scrolls to the saved row, then
     * carries out a pending auto-play. The track starts only when the service is stopped, or
     * paused on a different playlist, so a pause on this playlist is not overridden. autoPlayTrack
     * is reset after the check whether or not it played. With no playlist or no service both
     * requests are kept for the service connection to handle.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Audio157560.this, Audio157560.this, Audio157560.this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        this.restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    this.playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    this.playTrack(0);
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Before the service switches, the new playlist's index is aligned with the track the
        // service is on. The field-by-field check skips this when this screen's playlist already
        // matches the service's. When they differ and the service holds a different playlist, the
        // method returns without touching the service. Otherwise the current item is found in the
        // new list, first by equals and then by path ignoring case; a service on a.mp3 whose new
        // list has A.MP3 at position 4 gets index 4.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                final Playlist current = this.playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.version, current.version)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item is the same
                    // track the service reports as current; otherwise the two searches below run
                    // and -1 remains if neither finds it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String path = currentItem.path;
                                if (newPlaylist.items != null && path != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (path.equalsIgnoreCase(newPlaylist.items.get(n).path)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's player state, which saveListIndex
                // later stores under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs even when the service had no playlist. retryCount is cleared but auto-resume is
            // left as it was, unlike playTrack.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

// === Private utility methods

    private SharedPreferences getPrefs() {
        // Named preferences rather than getPreferences, so the stored shuffle and repeat modes are
        // not keyed to this activity class; saveListIndex uses the per-activity getPreferences
        // instead.
        return this.getSharedPreferences("com.branerix.souidane.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
     * fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = Audio157560.this.getPrefs();
        if (prefs != null) {
            // Get saved repeat mode, or default to OFF.
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = Audio157560.this.getPrefs();
        if (prefs != null) {
            // Get saved shuffle mode, or default to sequential playing.
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex by saveListIndex, or to row 0 when nothing is
     * stored.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus, with a playlist,
     * its player state name and current index. Called from onPause and before a refresh so the
     * list can come back to the same row.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Replaces the refresh item with the progress layout; if the menu is not built yet the request
     * is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any parked request, so a menu built later shows the plain refresh item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        this.startProgressWhenReady = false;
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's;
     * most updates driven by the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no Settings.System.canWrite check, so the method reports true; from
     * API 23 it asks the system for the current grant.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(Audio157560.this);
        return canWrite;
    }

    /**
     * Resyncs the player strip with the service. When the service plays this playlist, the bar is
     * enabled, its maximum set to the duration, the title filled if still empty, position and
     * total time shown, and the one-second updater posted while playing; an unprepared player just
     * puts the bar at 0. Otherwise the strip is reset to 0:00 and no_track and the list repainted.
     * The bar is looked up on every call because onStop drops the reference.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            //update seek bar based on the service's internal media player
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached, no
                    // status text exists, or it still reads no_track, so an error message already
                    // shown is kept while the view is cached.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    final int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    final int duration = this.audioService.getDuration();
                    if (duration != -1)
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    else
                        this.setTotalTimeText("0:00");

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags move the time text whenever a
                // service exists, but seek the player only while it plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (fromUser && Audio157560.this.audioService != null) {
                            if (isPlayingPlaylist())
                                Audio157560.this.audioService.seekTo(progress);
                            Audio157560.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // Force repaints.
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so this screen's playlist is
     * placed there before the save intent is sent.
     */
    private void savePlaylist() {
        // Start PlaylistManager to save playlist to disk
        final Intent saveIntent = new Intent("com.branerix.souidane.Audio157560.PlaylistManager.action.SAVE", null, Audio157560.this, Audio157560_PlaylistManager.class);
        saveIntent.putExtra("com.branerix.souidane.PlaylistManager.extra.FILENAME", "Audio157560_playlist.json");
        Audio157560_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Brings the cache entries of this list in line with the files and the player.
    private void synchronizeCache() {
        // A running sync is cancelled before the new one starts; AsyncTask skips onPostExecute for
        // a cancelled task, so only the newest task's result can repaint the list.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * The running flag stops a second call from posting another tick chain while one is active.
     */
    private void startBlinking() {
        if (blinker != null) {
            final BlinkHandler blink = blinker;
            if (!blink.running) {
                blink.handler.postDelayed(blink.runnable, blink.interval);
                blink.running = true;
            }
        }
    }

    /**
     * Does nothing when the time view was never looked up; otherwise the view is left visible
     * after the blinker stops.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

// === Override methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio157560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same resource array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio157560.themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the WRITE_SETTINGS screen opened by requestWriteSettings; the
     * grant is read back with canWriteSettings rather than from resultCode.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Continues the parked request into the storage-permission step.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player strip's buttons by view id. Play resends this playlist to the service
     * and starts at its current index, or 0 with no playlist; pause and stop send service actions.
     * Previous and next go through the service only while it plays this playlist, and otherwise
     * just move this playlist's index and repaint. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Start playing the current track or the first track in the playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio157560.this, this.audioService.getClass());
                    int trackNumber = 0;
                    if (this.playlist != null)
                        trackNumber = this.playlist.getCurrentIndex();
                    intent.putExtra("com.branerix.souidane.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.branerix.souidane.extra.PLAYER_TYPE", 0);
                    Audio157560.this.startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio157560");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio157560.this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio157560.this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // Skip to previous track.
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio157560.this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Advance to the next track.
                    final Intent intent = new Intent(audioService.getSkipAction(), null, Audio157560.this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up the views, restores saved state and starts getting the playlist. The music-controls
     * stub is inflated and its buttons wired to onClick. Saved state brings back the dialog
     * fields, status text and refresh flags. The playlist then comes one of three ways: the
     * manager is still busy, so its broadcast will supply it; the playlist is expandable, so it is
     * loaded from file; or it is built here from resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio157560_activity_title);

        // Load music controls and set up buttons if present.
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                // Couldn't inflate, so make the stub disappear so it takes up no space.
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Wire up the media buttons to our click listener.
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Create recycler view.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get the index for this activity within the app's activity list, used for sharing.
        if (activityIndex == -1) {
            // The class name is compared with the package name, a dot and each entry; for the
            // entry Audio157560 the built name com.branerix.souidane.Audio157560 matches this
            // class and gives that entry's index.
            final String[] activityNames = Audio157560.this.getResources().getStringArray(R.array.activity_000_classes);
            final String fullName = this.getClass().getName();
            final String basePackage = Audio157560.this.getPackageName() + ".";
            int found = -1;
            for (int index = 0; index < activityNames.length; index++) {
                if (fullName.equals(basePackage + activityNames[index])) {
                    found = index;
                    break;
                }
            }
            activityIndex = found;
        }

        // Restore saved state.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must stay identical to the ones written in onSaveInstanceState.
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                gettingInfo = true;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If activity was invoked with "auto-play" extra, start playing the specified track.
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The extra defaults to -1, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingAutoPlay = false;

        // See if playlist manager is still busy loading or expanding.
        if (Audio157560_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is still loading or expanding, no new load is started; its pending
            // broadcast supplies the playlist. On a fresh start both flags are computed here,
            // while after recreation they come from saved state; the spinner is shown only for an
            // expansion.
            if (savedInstanceState == null)
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this);
            if (Audio157560_PlaylistManager.isExpanding(Audio157560.this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day age limit normally, and 0 when the track-info dialog is showing or its
                // fetch was in progress before recreation.
                this.loadPlaylist((!this.showingTrackInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Playlist is not expandable, so create it here from embedded resources.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio157560/playlist_0";
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.NONE;
                final Resources res = this.getResources();
                builder.setTracks(res.getStringArray(R.array.Audio157560_track_files),
                        res.getStringArray(R.array.Audio157560_track_titles),
                        res.getStringArray(R.array.Audio157560_track_descriptions),
                        res.getStringArray(R.array.Audio157560_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                this.refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();
        this.applyToolbarColors(-1);  // Set toolbar colors to defaults.
    }

    /**
     * Creates the two managed dialogs: 3 is the indeterminate progress shown during a track-info
     * fetch, and 2 is the info dialog built on a freshly inflated trackInfoView. The fetch itself
     * starts in onPrepareDialog each time dialog 3 is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // With a task running, cancelling interrupts it and clears the request, so
                        // onSaveInstanceState no longer stores GettingTrackInfo.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            Audio157560.this.trackInfoItem = null;
                            Audio157560.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Closing the info dialog clears showingTrackInfo, so
                                // onSaveInstanceState stops saving its scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item is pinned to the action bar or removed, and the
     * refresh item kept only when needRefreshAction is set. refreshMenuItem is cached so
     * showRefreshAction can swap in the progress layout, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share action in the actionbar, or remove it, depending on flag.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Create the refresh action and start animation if needed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                this.showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata task so it does not report into this destroyed screen, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options items. Repeat items act only with a playlist; shuffle items apply but
     * leave processed false, so the base class also receives them. goto_current_track scrolls to
     * the current row or toasts no_current_track. Refresh saves the list row and starts an
     * expansion. Share uses the prepared service's now-playing text plus the URL for remote
     * tracks; otherwise it describes the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean processed = false;

        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.goto_current_track) {
            processed = true;
            if (playlist != null && playlist.getCurrentIndex() >= 0 && layoutManager != null)
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Save current position in playlist.
            this.saveListIndex();

            // Kick off the expansion process.
            this.expandPlaylist();

            // Log analytics event.
            Analytics.logEvent("Audio", "Refresh", "Audio157560");

            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio157560.this, audioService.getClass());
                this.startService(intent);
            }
            processed = true;
        } else if (itemId == R.id.share) {
            String title = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    title = this.getString(R.string.listening_to, nowPlaying);
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null) {
                    if (trackItem.isRemote()) {
                        final String url = trackItem.path;
                        if (title.length() > 0) title += " ";
                        title += url;
                    }
                }
            } else {
                if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        title = this.describeItem(currentItem);
                    }
                }
            }
            // With neither source giving text, for example no prepared service and no current
            // index, the share text names this screen through its short name.
            if (title.length() == 0) {
                final String activityName = AndromoAudioActivity.getShortNameFromIndex(Audio157560.this, activityIndex);
                title = this.getString(R.string.listening_to, activityName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            this.startActivity(shareIntent);

            processed = true;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The list row is saved on every pause so restoreListIndex can bring the list back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save current list position.
        this.saveListIndex();

        retainingConfig = false;
    }

    /**
     * Fills or starts the two dialogs each time they are shown. For 2, artist, album, year, stream
     * status and description each have a heading, a line and a value, all shown when the text is
     * non-empty and all hidden otherwise. For 3 it starts the fetch that fits the item: a URL task
     * for live streams not recorded as bad, an asset task on an opened descriptor for bundled
     * tracks, or a file task for the rest.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (textView != null)
                        textView.setText((trackTitle == null || trackTitle.length() == 0) ? this.getString(R.string.track_has_no_title) : trackTitle);

                    // Initialize artist region.
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    View valueView = this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            ((TextView)valueView).setText(trackArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    // Initialize album region.
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    valueView = this.trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            ((TextView)valueView).setText(trackAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    // Initialize year region.
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    valueView = this.trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            ((TextView)valueView).setText(trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    // Initialize shoutcast region.
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            ((TextView)valueView).setText(trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }

                    // Initialize description region.
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    valueView = this.trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            ((TextView)valueView).setText(trackDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Only need this for the description, which can be long.
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            if (scroller != null)
                                scroller.post(new Runnable() {
                                    @Override public final void run() {
                                        scroller.scrollTo(0, Audio157560.this.trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // trackInfoItem was set by the context menu just before showDialog(3).
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadStream(item.path)) {
                        trackInfoItem = item;
                        final UrlMetadataTask.UrlMetadataTaskCallback callback = new UrlMetadataTask.UrlMetadataTaskCallback() {
                            @Override
                            public final void onUrlMetadataTaskComplete(final UrlMetadataTask task, final AudioItem trackItem, final StreamMetadata result) {
                                // Remember a stream whose metadata could not be read so it isn't queried again.
                                if (result == null)
                                    lastBadStreamUrl = trackItem.path;
                                // With null metadata the dialog still opens, showing only the item
                                // title.
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public final void onUrlMetadataTaskStatusChanged(final UrlMetadataTask task, final int status) {
                            }
                        };
                        final UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        urlTask.item = item;
                        // The listener can also deliver metadata on its own; both this path and
                        // the callback end in showTrackInfo.
                        urlTask.listener = new PlaylistFetcher.PlaylistListener() {
                            @Override
                            public final void onStreamMetadata(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(final String url, final int error) {
                                // Only a page without status or an unreachable server keeps the URL on the activity.
                                // Other codes are dropped without any notice.
                                if (error == PlaylistFetcher.ERROR_NO_STATUS || error == PlaylistFetcher.ERROR_UNREACHABLE) {
                                    lastBadStreamUrl = url;
                                }
                            }
                        };
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.path});
                    } else {
                        StreamMetadata result = StreamMetadata.empty();  // use a real, but empty object
                        showTrackInfo(item, result);
                    }
                } else {
                    trackInfoItem = item;
                    final MetadataTask.MetadataTaskCallback callback = new MetadataTask.MetadataTaskCallback() {
                        @Override
                        public final void onMetadataTaskComplete(final MetadataTask task, final AudioItem trackItem, final StreamMetadata result) {
                            showTrackInfo(trackItem, result);
                        }

                        @Override
                        public final void onMetadataTaskStatusChanged(final MetadataTask task, final int status) {
                        }
                    };
                    // Assets and files use separate task types but share the completion callback
                    // and the handlers from setTrackInfoResults.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        setTrackInfoResults(assetTask, item);
                        infoTask = assetTask;
                        try {
                            String path = item.path;
                            final String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder audio
                            // and path a.mp3 open audio/a.mp3.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws an IOException when the asset is missing, and also for
                            // an asset stored compressed; the catch treats either as no info.
                            assetTask.execute(new AssetFileDescriptor[]{ Audio157560.this.getAssets().openFd(path) });
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            // Can't get metadata so no point still trying.
                            if (Audio157560.this.handler != null) {
                                Audio157560.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio157560.this.removeDialog(3);
                                        Toast.makeText(Audio157560.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final FileMetadataTask fileTask = new FileMetadataTask(callback);
                        setTrackInfoResults(fileTask, item);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{ item.path });
                    }
                }
            } else {
                // With no item there is nothing to fetch; the close is posted so it runs after the
                // show in progress has finished.
                if (Audio157560.this.handler != null) {
                    Audio157560.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio157560.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type requestSetSound passed: 1 ringtone, 2 notification, 3
     * alarm. A granted storage permission sets the parked track as that sound; an empty result
     * array counts as denied. The pending pair is cleared for every code, including ones handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Audio157560.this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Audio157560.this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Audio157560.this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refetches it according to the manager's last status:
     * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio157560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // NOTE: onCreate() restores the saved state.
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The description's scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the key is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // Save various bits of state.
        if (this.trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        state.putString("LastBad7Html", this.lastBadStreamUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", this.trackTitle);
        state.putString("TrackInfoAlbum", this.trackAlbum);
        state.putString("TrackInfoArtist", this.trackArtist);
        state.putString("TrackInfoYear", this.trackYear);
        state.putString("TrackInfoShoutcast", this.trackShoutcast);
        state.putString("TrackInfoDescription", this.trackDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the player and cache services, registers the broadcast receivers and resyncs the
     * seek bar. Each step is guarded by its flag or null field, which keeps the binds and
     * registrations paired with the releases in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the Player type from shared prefs stored by the options activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service for player control.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action binds with auto-create; the service object itself arrives later in
            // playerConnection.
            final Intent intent = new Intent("com.branerix.souidane.audio.action.START", null, Audio157560.this, AudioService.class);
            intent.putExtra("com.branerix.souidane.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the download cache.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Register our local broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.branerix.souidane.broadcast.STATE_CHANGED");
            filter.addAction("com.branerix.souidane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.branerix.souidane.broadcast.POSITION_CHANGED");
            filter.addAction("com.branerix.souidane.broadcast.TRACK_CHANGED");
            filter.addAction("com.branerix.souidane.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.branerix.souidane.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.branerix.souidane.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Initialize the seek bar.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops view references and
     * stops the refresh spinner. audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio157560_PlaylistManager.isSavingOrExpanding(this))
                this.savePlaylist();
        }

        // Cancel any in-progress cache synchronize task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from service for player control.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            // Both flags are cleared so the next onStart binds again.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        // Unregister our broadcast receiver for player commands.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our broadcast receiver for SetRingtoneService requests.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister our broadcast receiver for PlaylistManager requests.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Don't hold a reference to the title view.
        this.titleView = null;

        // Don't hold references to player views.
        this.seekBar = null;

        this.hideRefreshAction();
    }

    // Broadcast receiver for receiving status updates from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts onto the player strip, ignoring them while the service plays
         * another playlist. STATE_CHANGED sets buttons, blinking and seek bar per state, repaints
         * the list and reruns the cache sync so row statuses follow playback. POSITION_CHANGED
         * follows a seek, NOW_PLAYING_TEXT_CHANGED replaces the title, and ERROR shows its message
         * in the title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Don't do anything unless we're playing the playlist displayed in this activity.
            if (!isPlayingPlaylist())
                return;

            if ("com.branerix.souidane.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.branerix.souidane.extra.STATE");

                // valueOf throws if the state extra is missing or is not a PlayerState name.
                final AudioService.PlayerState pState = AudioService.PlayerState.valueOf(state);
                switch (pState) {
                    case Preparing:
                        // Preparing already shows the pause button and resets the time to 0:00;
                        // the one-second updater starts later with Playing.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            Audio157560.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio157560.this.seekBar == null)
                            Audio157560.this.seekBar = findViewById(R.id.seekbar);
                        if (Audio157560.this.seekBar != null)
                            Audio157560.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            Audio157560.this.setTrackTitle("");

                        break;
                    case Playing:
                        // updateSeekBar sets the new maximum and restarts the one-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Update adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                synchronizeCache();
            } else if ("com.branerix.souidane.broadcast.POSITION_CHANGED".equals(action)) {
                // This is called after a seek.
                if (Audio157560.this.seekBar != null) {
                    final int pos = intent.getIntExtra("com.branerix.souidane.extra.SEEK_POSITION", 0);
                    Audio157560.this.seekBar.setProgress(pos);
                    Audio157560.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.branerix.souidane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.branerix.souidane.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the player is stopped, a non-empty text is
                // replaced by a blank title unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.branerix.souidane.broadcast.ERROR".equals(action)) {
                // Display message if there is one.
                String message = intent.getStringExtra("com.branerix.souidane.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Broadcast receiver for receiving ringtone set results from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // No action is taken for either result.
        }
    }

    // Broadcast receiver for receiving status updates from the AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Broadcast receiver for receiving status updates from PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. LOADED and EXPANDED install the manager's
         * current playlist with the saved modes, push it to the service and refresh the list and
         * icons; LOADED also saves it and resyncs the seek bar, while EXPANDED stops the spinner.
         * NOT_LOADED starts an expansion, SAVED does nothing, and an ERROR carrying
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reload is worked out against the old playlist before it is replaced: true when a
                // service exists and it either has no playlist or holds the same playlist as this
                // screen. The service is then given the new instance again after
                // updateServicePlaylist.
                boolean reload = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Audio157560_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // We got the playlist, so set shuffle and repeat modes and update the adapter.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Tell the service to use the playlist.
                    updateServicePlaylist(playlist);

                    // Update the adapter.
                    refreshPlaylistView();

                    // Synchronize shuffle and repeat button indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist.
                    savePlaylist();

                    if (reload) {
                        Audio157560.this.audioService.setPlaylist(playlist);
                        Audio157560.this.audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            } else if ("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio157560.this.expandPlaylist();
            } else if ("com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reload = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Audio157560_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // We got the playlist, so set shuffle and repeat modes and update the adapter.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Tell the service to use the playlist.
                    updateServicePlaylist(playlist);

                    // Update the adapter.
                    refreshPlaylistView();

                    // Synchronize shuffle and repeat button indicators.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reload) {
                        Audio157560.this.audioService.setPlaylist(playlist);
                        Audio157560.this.audioService.retryCount = 0;
                    }
                }

                // Stop the refresh animation, whether or not a playlist arrived.
                Audio157560.this.hideRefreshAction();
            } else if (!"com.branerix.souidane.Audio157560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.branerix.souidane.Audio157560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this point; a status extra that is not a
                // PlaylistStatus name makes valueOf throw.
                final String extra = intent.getStringExtra("com.branerix.souidane.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio157560.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //menu item was selected
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Handles long-press choices. The group id picks the action and the item id carries the
        // playlist position set in onCreateContextMenu. Groups 1 to 3 set a ringtone, notification
        // or alarm sound, 4 shares, 6 opens track info, and 11 to 19 are download, playback and
        // cache actions on the chosen track. An item id of -1 or an unknown group goes to the base
        // class; handled choices return true.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean logPlay = false;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the settings grant the request goes to the system settings
                        // screen first, and requestSetSound is reached later from
                        // onActivityResult.
                        if (canWriteSettings())
                            requestSetSound(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSetSound(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSetSound(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String url = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null){
                                url = describeItem(audioItem);
                                if (url.length() == 0) {
                                    String activityName = AndromoAudioActivity.getShortNameFromIndex(Audio157560.this, activityIndex);
                                    url = this.getString(R.string.listening_to, activityName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11:  // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code: the system matches
                            // PendingIntents by request code and intent while ignoring extras, so
                            // a reused code could return an earlier play intent carrying another
                            // track index.
                            int playRequestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.branerix.souidane.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.branerix.souidane.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.branerix.souidane.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.branerix.souidane.extra.PLAYLIST_ID", currentPlaylist.id);
                            // The play intent also carries the playlist id, the manager prefix and
                            // a PendingIntent that loads this screen's playlist file.
                            playIntent.putExtra("com.branerix.souidane.extra.PLAYLIST_MANAGER_PREFIX", Audio157560_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.branerix.souidane.extra.TITLE", itemTitle);
                            Intent loadIntent = Audio157560_PlaylistManager.createLoadIntent(this, "Audio157560_playlist.json");
                            playIntent.putExtra("com.branerix.souidane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With a bound cache the download is requested directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY set and
                                // the play PendingIntent attached.
                                if (cacheService != null)
                                    cacheService.download(audioItem.path, false, true, pendingPlayIntent);
                                else {
                                    Intent autoIntent = new Intent("com.branerix.souidane.AudioCache.action.DOWNLOAD", null, Audio157560.this.getApplicationContext(), AudioCacheService.class);
                                    autoIntent.putExtra("com.branerix.souidane.extra.FROM_URI", audioItem.path);
                                    autoIntent.putExtra("com.branerix.souidane.extra.AUTOPLAY", true);
                                    autoIntent.putExtra("com.branerix.souidane.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    Audio157560.this.startService(autoIntent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:  // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are queued; any other item is ignored
                        // without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.branerix.souidane.AudioCache.action.DOWNLOAD", null, Audio157560.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.branerix.souidane.extra.FROM_URI", audioItem.path);
                                downloadIntent.putExtra("com.branerix.souidane.extra.AUTOPLAY", false);
                                Audio157560.this.startService(downloadIntent);
                            } else {
                                cacheService.requestDownload(audioItem.path);
                            }
                        }
                    }
                    break;
                case 13:  // cancel download
                    // Cancelling needs the bound cache to read the item's status, and is sent to
                    // FileDownloader only for QUEUED or DOWNLOADING items; the current cache file
                    // name tells it which cache to update.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            final AudioCacheService cache = cacheService;
                            final String path = audioItem.path;
                            if (cache.cacheMap != null && path != null && path.length() > 0) {
                                final CacheItem.Status status = cache.cacheMap.getStatus(path);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent("com.branerix.souidane.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.branerix.souidane.extra.FROM_URI", path);
                                    cancelIntent.putExtra("com.branerix.souidane.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.branerix.souidane.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                    cache.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen track and log a Play event.
                case 15:  // play track
                    playTrack(itemId);
                    logPlay = true;
                    break;
                case 16:  // pause track
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current index, so they cannot affect a different track.
                    if (audioService != null && playlist != null) {
                        boolean match = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(itemId))
                                match = true;
                        if (match) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio157560.this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:  // stop track
                    if (audioService != null && playlist != null) {
                        boolean match = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(itemId))
                                match = true;
                        if (match) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio157560.this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:  // rewind track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean match = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (playlist.isCurrentIndex(itemId))
                                match = true;
                        // For the playing row, rewind seeks to 0 and resets the cache value for
                        // its path to 0; any other row only has the cache value reset, which needs
                        // a bound cache. The list is repainted when either happened.
                        if (match) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemValue(playlist.getPath(itemId), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getPath(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Force repaints.
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:  // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.branerix.souidane.AudioCache.action.DELETE", null, Audio157560.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.branerix.souidane.extra.FROM_URI", audioItem.path);
                                Audio157560.this.startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.path);
                            }
                        }
                    }
                    break;
                case 6:  // show info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is parked in trackInfoItem before showDialog(3) because
                            // onPrepareDialog reads it from there to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default: return super.onContextItemSelected(item);
            }

            if (logPlay) {
                Analytics.logEvent("Audio", "Play", "Audio157560");
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    //create the long-press menu
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Builds the long-press menu for a valid row, using the position as every entry's item id
        // so onContextItemSelected can find the track. The ringtone entry needs telephony,
        // matching the check in setRingtone; the header title and the info entry come from the
        // row's item when there is one.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,  R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (this.hasTelephony())
                    menu.add(1, position, 0,  R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and its phone type is
     * PHONE_TYPE_NONE; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean noPhone = (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        return !noPhone;
    }

    // Toolbar method.
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {
        // A primary colour other than -1 paints the controls bar; the dark colour, which may be
        // -1, is passed to applyToolbarColors to become the accent.
        if (primaryColor != -1) {
            this.toolbarSwatchColor = primaryColor;
            final LinearLayout bar = findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(this.toolbarSwatchColor);
        }
        this.applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over this screen's playlist that brings cache entries in line with storage
     * and playback. For each item with an entry: a pinned entry whose file is gone is unpinned; an
     * unpinned DOWNLOADED entry is pinned if its file exists and reset to NONE otherwise; QUEUED
     * entries start downloading when auto-download is on; PLAYING or STREAMING entries not
     * belonging to the current track become STOPPED. With a bound service the current track is
     * then marked. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by synchronizeCache before execute; the task reads the activity's fields from its
         * worker thread.
         */
        Audio157560 activity;

        @Override
        protected Object doInBackground(final Object[] args) {
            Boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only mounted storage also counts, since only file existence is checked.
                final boolean readable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                final boolean autoDownload = CacheSupport.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = null;
                    // With another playlist playing, isPlaylist is false, so every PLAYING or
                    // STREAMING entry here becomes STOPPED and no row is marked as current.
                    if (isPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    if (count > 0) {
                        for (int index = 0; index < count; ++index) {
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(index);
                            if (item == null)
                                continue;
                            final String path = item.path;

                            boolean match = false;
                            // Rows match the current track by comparing AudioItem.getFileName of
                            // both paths, ignoring case.
                            if (current != null && item.path != null && current.path != null) {
                                final String iname = AudioItem.getFileName(item.path);
                                final String cname = AudioItem.getFileName(current.path);
                                match = iname.equalsIgnoreCase(cname);
                            }

                            // Check downloaded file.
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    // When item is pinned, make sure on-disk file exists. If not, unpin it.
                                    boolean exists = false;
                                    if (readable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filename = activity.cacheService.getItemPath(path);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // When downloaded item disappears from external storage, make sure it's not showing as downloaded.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (readable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String filename = activity.cacheService.getItemPath(path);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setItemPinned(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Start queued downloads, and clean up "streaming" and "playing"
                                // statuses that are no longer valid.
                                final CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(item.path);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING entry left over from a track that is
                                    // no longer current is set to STOPPED.
                                    if (!isPlaylist || !match) {
                                        activity.cacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the status of the currently playing item.
                            if (isPlaylist && match) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.Status.STREAMING;
                                    else
                                        newStatus = CacheItem.Status.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playback statuses are left
                    // alone.
                    final int count = activity.playlist.size();
                    if (count > 0) {
                        for (int index = 0; index < count; ++index) {
                            if (isCancelled())
                                break;
                            AudioItem item = activity.playlist.getItem(index);
                            if (item == null)
                                continue;
                            final String path = item.path;

                            // Check downloaded file.
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    // When item is pinned, make sure on-disk file exists. If not, unpin it.
                                    boolean exists = false;
                                    if (readable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filename = activity.cacheService.getItemPath(path);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // When downloaded item disappears from external storage, make sure it's not showing as downloaded.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (readable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String filename = activity.cacheService.getItemPath(path);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setItemPinned(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // AsyncTask calls onCancelled instead of this method for a cancelled task, so the
            // isCancelled check is a further guard; the list is repainted only when some entry
            // changed.
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
