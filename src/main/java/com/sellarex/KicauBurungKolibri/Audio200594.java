/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks which tracks are downloaded, queued or playing. The playlist comes from
 * one of two places. Either it is built straight from the activity's resource arrays, or
 * Audio200594_PlaylistManager loads or expands it and replies with local broadcasts that
 * PlaylistManagerReceiver installs and hands to the service. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so broadcasts reach
 * this screen only between those two calls. Playback commands go out as intents to the service,
 * and its state broadcasts come back through AudioServiceReceiver to update the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat choices are kept in shared preferences
 * and copied into both this activity's playlist and the service's playlist.
 */
package com.sellarex.KicauBurungKolibri;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity itself is the click listener for the transport buttons and the item click and item
 * menu listener for PlaylistAdapter rows. A tapped row therefore ends in playTrack, and a long
 * press ends in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio200594 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    //============================================================================
    // region Private types
    //============================================================================

    //
    // Broadcast receiver for communications from AudioService
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives the AudioService broadcasts registered in onStart: state, position, now-playing
         * text, track change and error. Each one updates the control bar in place, reusing cached
         * views or finding them again where onStop cleared them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is working on this activity's playlist.
            // Without this check, a service playing another list would move this screen's seek bar
            // and title.
            if (!isActivePlaylist()) {
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.STATE");
                int playerType = intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name. Enum.valueOf throws when the extra
                // is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Stopped:
                        // onStop sets seekBar to null, so a stop reported after a restart looks
                        // the bar up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked, except when it already reads the "no
                        // track" string; that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The pause button is shown as soon as preparing starts, and the progress is
                    // reset, so the old position never shows while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateControls reads the duration and position from the service and
                        // schedules progressUpdater; the blink is stopped so the time text stays
                        // visible.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the current-time label starts blinking through BlinkTimer;
                        // Stopped, Preparing and Playing each call stopTimeBlink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state follows the
                // service. recyclerView is used without a null check, so it must have been set in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast updates only a seek bar that is still bound; the same
                // number feeds both the bar and the formatted time label.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.NOW_PLAYING_TEXT");
                // An empty or missing text turns into the "no track" string. Otherwise, while the
                // service is stopped and the title is not already "no track", a blank title is
                // shown instead of the incoming text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sellarex.KicauBurungKolibri.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title until the next title
                // update.
                String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Broadcast receiver for communications from PlaylistManager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles replies from Audio200594_PlaylistManager. A loaded or expanded playlist is
         * installed, a failed load starts an expansion from resources, and an expansion error
         * stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //
                // The default playlist that's defined in the plist file has been loaded.
                //
                boolean playNew = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // playNew (just above) is computed against the playlist field before it is
                // replaced. The repeat and shuffle modes are read now, and the saved preferences
                // win, so the loaded list takes the user's current choices rather than whatever
                // the file stored.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the loaded list through a static slot rather than the intent;
                // null means there is nothing to install.
                Playlist loadedPlaylist = Audio200594_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service state is taken over before refreshList, so the adapter already
                    // sees the current index carried over from the service.
                    takeOverServiceState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list, now carrying the current modes, is sent back to the
                    // manager to be written to PLAYLIST_FILENAME.
                    savePlaylist();
                    //
                    // Tell audio service to use the current playlist.
                    //
                    if (playNew) {
                        // The service switches to this list only if it had none or was already
                        // playing this same list; resumePosition 0 keeps it from jumping to an old
                        // offset.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // A load can finish while the service is paused on this list, so the blinking
                    // time label is started here as well as in onServiceConnected.
                    if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //
                // The saved playlist could not be loaded (or was too old,
                // if max age was specified.) So reload it from the
                // Android resource file.
                //
                expandPlaylist();
            } else if ("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //
                // The default playlist has been expanded.
                //
                boolean playNew = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The expanded branch mirrors the loaded branch but skips savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. It also does
                // not call updateControls or start the blinker.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio200594_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    takeOverServiceState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    //
                    // Tell audio service to use the current playlist.
                    //
                    if (playNew) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not the manager provided a playlist, so a null
                // result still ends the refresh animation.
                stopRefreshAnimation();

            } else if ("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The status travels as an enum name; valueOf throws if it names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch(status) {
                        // Only ERROR_EXPANDING stops the spinner; other error statuses leave the
                        // refresh animation running.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs after the cache service connects and matches each playlist item's cache record against
     * the files on disk and the service's playback state. It returns true when any record changed,
     * and onPostExecute then redraws the list on the UI thread. activity must be set before
     * execute().
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by cacheConnection just before execute; doInBackground reads the activity's playlist
         * and services through it from the worker thread.
         */
        Audio200594 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // The null check uses this local copy, but the loops that follow read
            // activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Both cache settings are read once per run, so changing a setting mid-run takes
                // effect on the next refresh.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other list, no row counts as current: each item
                    // is compared against AudioItem.empty() instead of the service's item.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling the task in onStop
                    // ends the scan early.
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record flagged as cached keeps its flag only while keeping
                            // downloads is enabled and the file still exists. For example, with
                            // caching turned off, every cached record is unflagged on the next
                            // pass.
                            if (cacheItem.cached) {
                                if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED record whose item is downloadable
                            // and not a live stream is handed to downloadFile. Rows shown as
                            // PLAYING or STREAMING that are not the service's current item are
                            // reset to STOPPED.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused. A stopped service leaves the row's state unchanged.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                update = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the cached flags and DOWNLOADED states are
                    // reconciled; no playback state is written.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return update;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean result is unboxed directly, so doInBackground must return a non-null
            // value. A cancelled task never redraws the list.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    // endregion

    //============================================================================
    // region Constants
    //============================================================================

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in getPlayerPreferences(); PREF_PLAYLIST_MODE holds the shuffle mode's enum name and
     * PREF_REPEAT_MODE the repeat mode's name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio200594_playlist.json";
    /**
     * CACHE_FILENAME is selected in the cache service on connect, and records from
     * LEGACY_CACHE_FILENAME are merged into it and that file removed.
     */
    private static final String CACHE_FILENAME =
            "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME =
            "Audio200594_cache.dat";

    // endregion

    //============================================================================
    // region Private fields
    //============================================================================

    private static AndromoActivity.ParentHelper parentChecker =
            new AndromoActivity.ParentHelper();

    /**
     * Local broadcasts stay inside the app process; all three receivers are registered and
     * unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * "no track" string to decide whether a stop blanks the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheOperations cacheHandle;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved while the dialog
     * shows and reapplied after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Text for the track-info dialog, written by setTrackInfo, shown by updateTrackInfoLabels and
     * carried across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog (id 2) is open; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private Toast toast = null;

    /**
     * URL of a live stream to skip fetching metadata for. A matching URL shows the info dialog at
     * once with empty metadata. It is volatile because it may be touched from outside the UI
     * thread.
     */
    volatile String lastFailedStreamUrl;
    /**
     * Running metadata task, cancelled by the progress dialog and by onDestroy.
     */
    LoadTask loadTask;
    /**
     * Item whose track info is being fetched. It survives recreation through the instance state,
     * so the progress dialog restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * These flags decide which entries the row context menu offers and which of its selections
     * take effect; each starts true.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. playlistExpandable is true
     * when the track types call for the manager to expand the playlist rather than build it
     * directly.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is used once, by
     * refreshList or onServiceConnected, and then reset.
     */
    private int autoPlayTrack = -1;
    private boolean startFromFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * -1 means not yet chosen; onCreate fills it with ColorUtils.getDefaultColor. It names the
     * fallback in share text.
     */
    int accentColor = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission and settings round trips; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Tints for control icons. applyTheme replaces both before any icon uses them, and shuffle and
     * repeat switch between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posts run on the main thread; showTrackInfo
     * and onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it reconciles this activity's playlist with the
     * service's and starts any pending autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; get() may yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls refresh first, so the bar shows the service's position before the playlists
            // are reconciled.
            updateControls();
            if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same list, the activity
                // and adapter adopt the service's object so both share one current index and
                // state. If the service has no list or an empty one, it takes this activity's
                // list. A different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }
                // Autoplay requested by the launch intent runs here when the service connects
                // after the playlist is ready; startFromFirstTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }
            // The icons are redrawn after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file and starts a
     * CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is selected before the legacy file is merged, so the legacy
            // records land in audio_cache.dat.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);
            // A new task is created on each connection, because an AsyncTask can run only once.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio200594.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHandle is dropped along with the bound flag.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Tick action for BlinkTimer. The paused state starts it and stopTimeBlink stops it, and each
     * tick toggles the current-time label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible flips only when the label exists, so the blink phase does not
                // advance while the view is missing.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing. Pausing or stopping ends the chain after one more
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the label
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the delayed tick to that view's
                        // handler.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // endregion

    //============================================================================
    // region Protected abstract member functions
    //============================================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type name reported to analytics by the superclass.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio200594_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isParentReachable() {
        // ParentHelper decides whether the parent screen can be reached, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The layout holds the recycler, the music_controls stub and the ad container used in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        // -1 means no swatch colour was found; the control bar keeps its colour, but applyTheme
        // still runs with the given text colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlbar = findViewById(R.id.music_controls);
            if (controlbar != null) {
                controlbar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    // endregion

    //============================================================================
    // region Overriden member functions of Activity
    //============================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate sets up views and restores saved state. It then either asks the playlist
        // manager to load the playlist or builds it directly from resource arrays, unless the
        // manager is already busy, in which case its reply arrives through the receivers.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio200594_activity_title);

        // The control bar is a ViewStub filled with music_controls. With NO_ID the inflated root
        // keeps its own id, and onToolbarSwatchReady looks up the bar by music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }
        // The buttons are found after the stub inflates, because they live inside the inflated
        // layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // recyclerView has no null check here, and several later methods dereference it, so the
        // layout must contain the recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An accent colour chosen earlier is kept; only the initial -1 is replaced.
        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }
        // True when track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // trackInfoPending becomes true if the dialog was showing or a fetch was pending. It later
        // stops the saved playlist from being loaded with the one-day age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirstTrack = false;
        // While the manager is idle, the playlist path depends on the track types. If it is
        // loading or expanding, no new request is made and its broadcast supplies the list.
        if (!Audio200594_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio200594_track_types,
                    R.array.Audio200594_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day, is the max age passed to the manager.
                // While track info is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000 : 0);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays;
                // the id is the activity class name, as in expandPlaylist.
                Playlist.Builder plistBuilder = new Playlist.Builder(this);
                plistBuilder.name = BASE_PATH;
                Playlist.Builder resourceBuilder = plistBuilder.addTracks(this,
                        R.array.Audio200594_track_files,
                        R.array.Audio200594_track_titles,
                        R.array.Audio200594_track_descriptions,
                        R.array.Audio200594_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With no saved state, the refresh-action flag is recomputed so the menu matches the
            // resources; a restored instance keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio200594_track_types, R.array.Audio200594_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio200594_PlaylistManager.isExpanding(this)) {
                // An expansion already running gets its spinner back; if the menu does not exist
                // yet, the request is held in startProgressWhenReady.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display defaultDisplay =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // getDefaultDisplay may be null, so displayRotation stays -1 in that case.
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyTheme take the primary text colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialog 2 (track info) and dialog 3 (indeterminate progress while metadata
        // loads); other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for updateTrackInfoLabels and for
                // saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // reopened after a restart.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds a fresh one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. Dialog 2 refreshes its labels; dialog 3 starts the metadata fetch
     * for pendingItem, including when the dialog comes back after recreation.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    updateTrackInfoLabels();
                }
                break;

            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream equal to lastFailedStreamUrl, or with a null URL, skips
                        // the network and shows info with empty metadata; any other stream gets a
                        // StreamMetadataTask.
                        if (!differsFromLastFailedStream(item.uri)) {
                            showTrackInfo(item, MediaData.empty());
                        } else {
                            pendingItem = item;
                            StreamMetadataListener listener = new StreamMetadataListener(Audio200594.this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        RemoteMetadataListener listener = new RemoteMetadataListener(Audio200594.this, item);
                        // Assets are opened through AssetManager, with the playlist folder
                        // prepended when non-empty. For example, folder "birds" and uri "a.mp3"
                        // give "birds/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(Audio200594.this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read remotely by
                            // URI.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            loadTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item, the NoItemHandler is posted to run after the
                        // dialog is prepared.
                        handler.post(new NoItemHandler(Audio200594.this));
                    }
                }
                break;
        }

    }

    /** Ends the track-info lookup: clears the running task and the pending item. */
    void endTrackInfoLookup() {
        loadTask = null;
        pendingItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoDialogState() {
        trackInfoScrollY = 0;
    }

    /** Copies the trackInfo* fields into the track-info dialog's views. */
    void updateTrackInfoLabels() {
        // Each of the five sections shows its heading, divider and text only when the value is
        // non-empty; otherwise all three are hidden. An empty title falls back to
        // track_has_no_title.
        if (trackInfoView == null) {
            return;
        }
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(trackInfoTitle != null &&
                    trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the new description has been laid out;
                    // scrolling at once could clamp the offset to the old height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept so startRefreshAnimation can swap in a progress view; a
            // spinner requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass call takes the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes. SEQUENTIAL checks "off" and any other
     * shuffle mode checks "on"; repeat checks off unless it is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //################################################################################
        // Shuffle Options
        //################################################################################
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        //################################################################################
        // Repeat Options
        //################################################################################
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall through to the superclass. The shuffle cases never set
        // handled, so after switching mode those items also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio200594.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text order: while the service is prepared, its now-playing text (unless
                // empty or "no track") plus the current item's shareable URI; otherwise a
                // description of the playlist's current item; failing both, the accent name. For
                // example, text "Song A" with a shareable item gives listening_to("Song A")
                // followed by a space and the URI.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, t);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                nowPlaying = nowPlaying.length() == 0 ? getString(R.string.listening_to, ColorUtils.getAccentName(this, accentColor)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's stop action rather than as a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, Audio200594.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so the rebuilt list
                // opens at the same row.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBindRequested stays true until onStop, so a bind not yet connected is not issued
        // twice. The cache service is bound under the same guard.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED");
            filter.addAction("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED");
            filter.addAction("com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED");
            filter.addAction("com.sellarex.KicauBurungKolibri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed with whatever service is known; onServiceConnected refreshes them
        // again once the bind completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        //
        // Save current state of playlist on each onStop()
        //
        if (playlistExpandable && !Audio200594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or whose service disconnected, is released too.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is released only after it has connected and set cacheBound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are found again on the next use, since setTrackTitle and updateControls look
        // them up when null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedStreamUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll here runs on every pause, even without a stop.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. A manager status of EXPANDED triggers another
        // expansion, SAVED reloads with the one-day age limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio200594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The metadata task is cancelled and the service reference dropped, so late callbacks find
        // no lookup and no service.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink timer's ticks hold this activity, so they end with it.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // endregion

    //============================================================================
    // region Private Interface
    //============================================================================

    private void applyTheme(int textColor) {
        // textColor -1 means the active colour comes from the toolbar theme's primary text colour.
        // The inactive colour is the theme's secondary text colour for that active colour, or the
        // active colour itself when no toolbar theme is set.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.resolveThemeStyle(this, themeId);
                activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.resolveThemeStyle(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }

        // Transport icons and time labels get the active tint; shuffle and repeat start with the
        // inactive tint until their update methods set it by mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.action.SAVE", null, Audio200594.this, Audio200594_PlaylistManager.class);
        i.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio200594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; not-loaded falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.action.LOAD", null, this, Audio200594_PlaylistManager.class);
        loadIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist that already holds the name, modes and id, then
     * passes the four resource array ids. The manager expands and, because SAVE_AFTER_EXPANDING is
     * true, saves; PLAYLIST_EXPANDED or ERROR later stops the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio200594_PlaylistManager.class);
        Playlist.Builder plistBuilder = new Playlist.Builder(this);
        plistBuilder.name = BASE_PATH;
        plistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plistBuilder.shuffleMode = getShuffleMode();
        plistBuilder.repeatMode = getRepeatMode();
        plistBuilder.id = getClass().getName();
        Audio200594_PlaylistManager.setCurrentPlaylist(plistBuilder.build());
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio200594_track_files);
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio200594_track_titles);
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio200594_track_descriptions);
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio200594_track_types);
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    //
    // Take over the state and current track of the service's playlist
    // into the newly loaded playlist, then hand it to the service.
    //
    private void takeOverServiceState(Playlist loadedPlaylist) {
        // With no service or no loaded list, nothing happens. With a service but no service
        // playlist, the loaded list is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service's list has the same contents as this activity's playlist, the
                // index is not remapped; only the player state is copied before handing over.
                if (!servicePlaylist.hasSameContents(playlist)) {
                    //
                    // The service is playing some other list; we'll let
                    // ourselves be updated by the AudioService.
                    //
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first by
                    // equality, then by URI. For example, a current item moved from index 4 to
                    // index 2 gives index 2; if it is not found, the index is -1 and the current
                    // index stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Creates the adapter on first use with this activity as context and both listeners, or swaps
     * its playlist. It then restores the saved scroll and starts any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio200594));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay interrupts nothing: it plays only when the service is stopped, or
                // paused on a different list. autoPlayTrack is reset even when it did not play.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirstTrack) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending, the method returns before touching
                // startFromFirstTrack.
                return;
            }
            startFromFirstTrack = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the player state
     * and current index, in this activity's private preferences; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row; with nothing saved, 0 keeps the list at the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Player preferences file holding the shuffle and repeat mode names.
        return getSharedPreferences("com.sellarex.KicauBurungKolibri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. Because readSavedRepeatMode returns OFF when nothing is
     * stored, the playlist and service fallbacks apply only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String stringMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name matches no RepeatMode constant.
            savedMode = Playlist.RepeatMode.valueOf(stringMode);
        }
        return savedMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String stringMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(stringMode);
        }
        return savedMode;
    }

    /**
     * Sets the index on this list, then plays only if the adapter has an item there and the
     * service is known. The service takes this playlist with no resume offset and gets a play
     * intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Audio200594.this, audioService.getClass());
            i.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", index);
            startService(i);
            // titleView is cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // True when the audio service is working on this activity's playlist
    private boolean isActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved path
     * exists on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Looks the seek bar up again each time. While the service works on this list, it fills
     * duration, position and title and sets up seeking; otherwise it resets everything to the "no
     * track" state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status was set, or the status is "no track"; an error message shown earlier
                    // stays.
                    if ((titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00; otherwise TimeFormat formats it like the
                    // position.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled only while playing; progressUpdater
                        // reschedules itself from there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on the active list; progress set by code
                        // does not move playback.
                        if (fromTouch && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The inactive state clears the title to "no track" and redraws the rows, so no
                // row appears to be playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the refresh item exists, its action view becomes an indeterminate progress bar.
     * Otherwise the request is remembered and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon; any pending start request is dropped
     * too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the write-settings grant; earlier versions
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there. Cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sellarex.KicauBurungKolibri"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    //
    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    //
    private void setSoundWithPermission(int requestCode, int index) {
        // The pending fields are set first so the rationale dialog and onRequestPermissionsResult
        // know which track and sound type to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the permission is requested only after the user confirms;
            // otherwise it is requested at once with the sound's request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio200594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission granted, the sound is set at once and the pending request is
            // cleared; an unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private void setSoundFromTrack(int index, int type) {
        // Guards run in order: external storage, playlist, valid index, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast instead of starting the
        // service.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio200594.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio200594.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio200594.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(Audio200594.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio200594.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only on the active list, so another list's playback still shows the play
        // button here. Exactly one of the two buttons is visible.
        isPlaying = isPlaying && isActivePlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works only when the time label is known; it stops the blink and leaves the label visible.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One listener handles both OK and Cancel, so callers switch on which; dismissing by back goes
     * to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps RingtoneManager types to display names used in toasts; other types throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint, while SHUFFLE keeps the current icon
     * with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
     * tinted inactive and the other two active; the final SRC_IN filter decides the colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // This list is reshuffled only when switching to SHUFFLE; switching to SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When sharesOrderWith reports a match, the service's list is not shuffled a second
                // time. Often it is the same object after onServiceConnected.
                boolean samePlaylist = (playlist != null ? servicePlaylist.sharesOrderWith(playlist) : false);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, the stored preference and the toast follow, so the button, the menu and the
        // next getShuffleMode call agree.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // The service is told first, then this list, so both follow the new mode even when they
        // hold different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick toggles replace the shown text rather than
     * queueing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;  // Remember it in case the activity was restored while stopped
        // The view is cached until onStop or playTrack clears titleView.
        if (titleView == null) {
            titleView = Audio200594.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns false for a null URL, so a live stream without a URL also skips the fetch. For
     * example, a URL "s" with lastFailedStreamUrl "s" gives false.
     */
    private boolean differsFromLastFailedStream(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    private void setTrackInfo(AudioItem item, MediaData data) {
        String shoutcastInfo;
        // The test compares references, so only the MediaData.empty() object itself counts as
        // having no metadata.
        if (data != null && data != MediaData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Real metadata adds two line breaks and the stream title to the item title when the
            // stream title is non-empty. The status block has five lines: online if status is
            // nonzero, current and unique listeners, peak, max, and bitrate.
            trackInfoTitle = data.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + data.getStreamTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(data.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(data.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(data.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(data.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final MediaData data) {
        // The lookup state is cleared at once, and the dialog work is posted to the main-thread
        // handler, whichever thread calls this.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, and onPrepareDialog
                    // then fills the labels from the fields set here.
                    removeDialog(3);
                    setTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds a shareable URI, and wraps
     * the result in listening_to. For example, title "Dawn", artist "Ann" and album "Live" with no
     * year give "Dawn (Ann, Live)". An item with no title uses its URI alone.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    t += " ";
                    t += "(";
                    if (hasArtist) {
                        t += item.artist;
                        if (hasAlbum) {
                            t += ", ";
                            t += item.album;
                        }
                        if (hasYear) {
                            t += ", ";
                            t += item.year;
                        }
                    } else if (hasAlbum) {
                        t += item.album;
                        if (hasYear) {
                            t += ", ";
                            t += item.year;
                        }
                    } else if (hasYear) {
                        t += item.year;
                    }
                    t += ")";
                }
                if (item.hasShareableUri()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                text = t;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getEventPrefix() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setCurrentTimeText(String text) {
        // The view is found once and cached for later calls.
        if (currentTimeView == null) {
            currentTimeView = Audio200594.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = Audio200594.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // endregion

    //============================================================================
    // region Overriden public member functions of OnClickListener
    //============================================================================

    @Override
    public void onClick(View view) {

        // Routes control-bar clicks. Play and pause go to the service, and prev and next go to the
        // service when it plays this list. Otherwise they move this list's current index locally
        // and redraw the rows.
        if (view == null) {
            return;
        }

        switch(view.getId()) {

            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts at its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio200594.this, audioService.getClass());
                    i.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio200594.this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio200594.this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // Without an active service, prev and next change only this list's current index;
                // nothing plays until Play is pressed.
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio200594.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio200594.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isActivePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio200594.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio200594.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // The shuffle button toggles between two states: SEQUENTIAL becomes SHUFFLE, and
                // any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
                break; }
            case R.id.indicator_repeat: {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break; }
        }
    }
    // endregion

    //============================================================================
    // region Overriden member functions of PlaylistAdapter.ItemMenuListener
    //============================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry stores the row index as its item id and the action as its group id, which
        // onContextItemSelected decodes. Track info appears only for a non-null item, and the
        // ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(GROUP_ITEM_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // endregion

    //============================================================================
    // region Overriden member functions of PlaylistAdapter.ItemClickListener
    //============================================================================

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes straight to playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // endregion

    //============================================================================
    // region Overriden member functions of AndromoActivity
    //============================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant was
        // given, the pending sound request resumes through setSoundWithPermission; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match setSoundWithPermission; a granted result sets that sound for the
        // pending track. The pending fields are cleared after every result, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad container is filled again when the superclass reports a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    // endregion

    //============================================================================
    // region Overriden public member functions of OnContextItemSelectedListener
    //============================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the item id and the action as the group
        // id. Id -1 belongs to no track and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // Setting pendingItem before showDialog(3) lets onPrepareDialog start the metadata
            // fetch for this row.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (showRingtoneItem) {
                    // The write-settings grant is checked first; if it is missing, the settings
                    // screen is requested and the sound is set on return.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case GROUP_ITEM_SHARE:
                if (showShareItem) {
                    String nowPlaying = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A selected item is described like the options-menu share; a missing
                            // playlist or item shows a toast and consumes the selection.
                            nowPlaying = describeItem(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getAccentName(this, accentColor));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                }
                break;
            case GROUP_ITEM_PLAY:
            case GROUP_ITEM_SELECT:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case GROUP_ITEM_PLAY_BUFFER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are buffered; any other item consumes the
                    // selection without effect.
                    if (audioItem == null || !(audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                        return true;
                    }
                    // A fresh request code keeps this resume PendingIntent from matching, and so
                    // reusing, one created for an earlier selection; the reload intent gets its
                    // own fresh code.
                    int resumeRequestCode = IdGenerator.next();

                    Playlist plist = playlist;
                    String title = audioItem.title;

                    // The resume intent carries everything AudioService needs to play this row
                    // later: index, player type, playlist id, manager prefix, title, and a pending
                    // intent that reloads the saved playlist.
                    Intent intent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", index);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                    if (plist != null) {
                        intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_ID", plist.id);
                    }
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_MANAGER_PREFIX", Audio200594_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TITLE", title);
                    }
                    Intent persistentPlaylistIntent = Audio200594_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent pendingIntent = PendingIntent.getService(
                            this, IdGenerator.next(), persistentPlaylistIntent, 0);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    PendingIntent resumeIntent = PendingIntent.getService(this, resumeRequestCode, intent, 0);
                    if (resumeIntent != null) {
                        // A bound cache service downloads with autoplay directly; otherwise a
                        // DOWNLOAD intent starts the service with the same URI and resume intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(audioItem.uri, false, true, resumeIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY_INTENT", resumeIntent);
                            startService(cacheIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case GROUP_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads follow the same rule as buffering: only downloadable, non-live
                    // items, sent directly to a bound service or as an intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case GROUP_ITEM_CANCEL:
                // Cancelling needs a bound cache service; without one, the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting a cached file falls back to a DELETE intent when the cache
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case GROUP_ITEM_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this list and the index is
                    // its current track. Otherwise the selection is consumed without any effect.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio200594.this, audioService.getClass()));
                    } else {
                        return true;
                    }
                }
                break;
            case GROUP_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio200594.this, audioService.getClass()));
                    } else {
                        return true;
                    }
                }
                break;
            case GROUP_ITEM_RESET:
                // Reset rewinds the current track in the service as well as clearing stored
                // progress. For any other row, only the cache progress is cleared, and without a
                // cache service the selection is consumed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String itemUri = playlist.getTrackUri(index);
                            audioCacheService.setItemProgress(itemUri, 0);
                        }
                    } else if (audioCacheService != null) {
                        String itemUri = playlist.getTrackUri(index);
                        audioCacheService.setItemProgress(itemUri, 0);
                    } else {
                        return true;
                    }

                    // Rows are redrawn so the cleared progress shows at once.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // endregion

    //////////////////////////////////////////////////////////////////////////////
    // Private constants
    //////////////////////////////////////////////////////////////////////////////

    private static final String BASE_PATH = "Audio200594/playlist_3";

    /**
     * Group ids used in item context menus; each value is distinct, so onContextItemSelected can
     * switch on the group to find the action.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_ITEM_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_ITEM_PLAY_BUFFER = 11;
    private static final int GROUP_ITEM_DOWNLOAD = 12;
    private static final int GROUP_ITEM_CANCEL = 13;
    private static final int GROUP_ITEM_PLAY = 14;
    private static final int GROUP_ITEM_SELECT = 15;
    private static final int GROUP_ITEM_PLAY_PAUSE = 16;
    private static final int GROUP_ITEM_STOP = 17;
    private static final int GROUP_ITEM_RESET = 18;
    private static final int GROUP_ITEM_DELETE = 19;

    // endregion

    //////////////////////////////////////////////////////////////////////////////
    // Private variables
    //////////////////////////////////////////////////////////////////////////////

    private CacheRefreshTask cacheTask;

    /**
     * cacheBound and serviceBound follow the connection callbacks; onStop unbinds the cache
     * connection only when cacheBound is set.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set when the audio bind is issued in onStart or playTrack and cleared only in onStop, which
     * unbinds whenever it is set.
     */
    private boolean serviceBindRequested = false;

    // endregion
}
