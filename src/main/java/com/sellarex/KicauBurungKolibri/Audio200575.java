/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloaded copies. The playlist is built straight from
 * resource arrays, or, when those must be expanded, it is loaded, expanded and saved by
 * Audio200575_PlaylistManager, whose results come back as local broadcasts. Each new playlist is
 * reconciled with the one the player service already holds. Player state flows back into the seek
 * bar, time labels, title and play/pause buttons through local broadcasts and a one-second polling
 * loop. Shuffle and repeat modes are stored in shared preferences and override the playlist's own
 * values. A track's context menu uses its group id to choose the action and its item id to carry
 * the track position, and onStart binds services and registers receivers that onStop releases.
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
 * Implements the adapter's click and menu callbacks itself, so the PlaylistAdapter built in
 * refreshTrackList receives this activity both as item-click listener and as context-menu
 * listener.
 */
public class Audio200575 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Ids for the managed dialogs of showDialog. DIALOG_LOADING_TRACK_INFO shows a spinner while
     * onPrepareDialog starts the lookup. DIALOG_TRACK_INFO shows the finished result, filled from
     * the trackInfo* fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    private static boolean sharedFlag = true;
    /**
     * Static, so every instance of this activity shares it; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ParentHelper sharedActivityState = new AndromoActivity.ParentHelper();

    /**
     * Background colour taken from the toolbar palette swatch in onToolbarSwatchReady and applied
     * to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under the StatusText key. Comparing it with the no_track string decides whether a
     * fresh now-playing text may replace it.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection. It is null before binding
     * completes and after onDestroy, so nearly every use sits behind a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tells onStop whether cacheConnection must be unbound. Set on connect, cleared on disconnect
     * or unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service taken from the binder. While it is null, download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Each of these local receivers is created and registered in onStart only when null, then
     * unregistered and nulled in onStop, so at most one registration exists per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. updateTrackInfoLabels and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it and
     * updateTrackInfoLabels applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. They are saved under the TrackInfo* keys and restored
     * in onCreate, so a dialog that is open during recreation comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when the track-info menu item is chosen and
     * read by onPrepareDialog to start the lookup. It is saved as a parcelable so a recreated
     * activity restarts the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Lookup task in flight. It is cancelled when the loading dialog is cancelled or the activity
     * is destroyed.
     */
    LoadTask trackInfoTask;
    /**
     * Stream URL compared by differsFromLastFailedStream. A live stream with this URL skips the
     * metadata fetch and gets an info dialog built from empty data. Saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onCreate loads a saved playlist instead of building one, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the next service connection or list refresh plays
     * track 0 and clears this flag.
     */
    private boolean autoPlayPending;
    private boolean pausedForRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The refresh item of the options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then calls showRefreshMenu again. Saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is shown; its OK button and cancelling clear it. When
     * restored as true, onCreate reloads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheOperations cacheServiceRef;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate stores ColorUtils.getDefaultColor. The accent name it selects is the
     * fallback share text.
     */
    int accentColorIndex = -1;
    // The request code for the storage permission
    private int pendingPermissionCode = -1;
    // The item for which permission was requested
    private int pendingPermissionItem = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. Both start as translucent white and
     * applyToolbarColors recomputes them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested is
     * true from the bindService call until onStop, and keeps onStart and playTrackAt from binding
     * a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are added and whether the chosen action still
     * runs. shareAsAction puts the share item on the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Phase of the blink timer: true means the next tick shows the current time, false means it
     * hides it.
     */
    private boolean blinkToggle = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played at
     * most once, by onServiceConnected or refreshTrackList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Once bound, reconciles this activity's playlist with the player service's, then runs any
     * pending autoplay and redraws the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast requires the service to return a ServiceBinder. The null checks below allow
            // for serviceRef.get() giving no service.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service found paused on this playlist makes the current time blink, just as a
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service has no tracks, so it takes ours. It holds the same
                // playlist, so we adopt its object and index or order changes made by the service
                // show in our list. Or it plays another playlist, which binding leaves untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no tracks yet, so give it the list this activity knows about
                    audioService.setPlaylist(playlist);
                    // Every playlist hand-over in this class resets resumePosition to 0.
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over a pending play-from-start.
                // Both are consumed here, so refreshTrackList will not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back to the service when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Prepares the cache service and starts the background pass that brings cache states in line
     * with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // File selection and merge run before the sync task is created, so the task reads the
            // cache as these calls leave it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio200575_cache.dat");
            // A fresh task is made on every connection, since an AsyncTask runs only once. The
            // activity reference is set before execute so that doInBackground can reach the
            // activity's fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio200575.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    // Lets the current time blink while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible, so two ticks
            // make one blink. stopBlinking leaves the label visible.
            if (currentTimeView != null) {
                if (blinkToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkToggle = !blinkToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label once a second while the service plays.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // The service reports an unknown position as -1, and the label then shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(getTimeTextFor(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // It posts itself again only while playing, so pause or stop ends the loop;
                    // updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // This handles the shuffle button in the player UI.
    // additional is an optional message displayed to the user
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String additional) {
        // Applies the mode to both the activity's and the service's playlist, stores it in
        // preferences and shows the optional message. The activity's list is reshuffled first.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Reshuffle when switching to shuffle mode
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // Only reshuffle the service's playlist if it was not reshuffled above
            boolean needShuffle = shuffle == Playlist.ShuffleMode.SHUFFLE;
            if (needShuffle) {
                // With no activity playlist nothing was shuffled above, so the service's list is
                // always reshuffled. Otherwise the reshuffle is skipped when the service's list
                // already shares its order with ours.
                needShuffle = playlist == null ? true : !servicePlaylist.sharesOrderWith(playlist);
            }
            if (needShuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        // Persist change
        SharedPreferences prefs = getPrefs();
        // getShuffleMode reads the stored mode first, so it outlasts the current playlist and is
        // put on any playlist loaded later.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (additional != null && additional.length() > 0) {
            showToast(additional);
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable. The other modes reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        // Update the shuffle indicator
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks icon and tint per mode: OFF shows the plain repeat icon dimmed, ONE_TRACK the
     * repeat-one icon in the active tint, ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // Update the repeat indicator
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // This handles the repeat button in the player UI.
    // additional is an optional message displayed to the user
    private void setRepeatMode(Playlist.RepeatMode repeat, String additional) {
        // The service is told through its setter while the playlist field is set directly. The
        // stored preference then overrides both whenever getRepeatMode is called.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        // Persist change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (additional != null && additional.length() > 0) {
            showToast(additional);
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedStreamUrl; with no failed URL
     * recorded, any non-null URL differs. Example: URL A with nothing recorded gives true, with A
     * recorded gives false, and a null URL always gives false.
     */
    private boolean differsFromLastFailedStream(String url) {
        boolean differs = false;
        if (url != null) {
            if (lastFailedStreamUrl == null || !url.equals(lastFailedStreamUrl)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * service starts; the intent carries only the action and the file name. The PLAYLIST_SAVED
     * broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent manageIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.action.SAVE",
                null, this, Audio200575_PlaylistManager.class);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME",
                "Audio200575_playlist.json");
        Audio200575_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(manageIntent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. onCreate and onRestart pass 24 hours, and onCreate passes 0 when a
     * track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent manageIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.action.LOAD",
                null, this, Audio200575_PlaylistManager.class);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME",
                "Audio200575_playlist.json");
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(manageIntent);
    }

    /**
     * Builds an empty playlist that carries name, id and the stored modes, passes it through the
     * static slot, and lets the manager fill it from the four resource arrays and save the result.
     * The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
     * ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio200575_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio200575/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The activity's class name is the playlist id, the same id onCreate gives a directly
        // built playlist, so both paths produce playlists with one identity.
        builder.id = getClass().getName();
        Audio200575_PlaylistManager.setCurrentPlaylist(builder.build());
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio200575_track_files);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio200575_track_titles);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio200575_track_descriptions);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio200575_track_types);
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME",
                "Audio200575_playlist.json");
        manageIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(manageIntent);
        showRefreshMenu();
    }

    /**
     * Returns audio_event: the lower-cased type name followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ends a lookup and shows its result. The task and pending item are cleared at once, while the
     * dialog work is posted to the main handler so it runs on the main thread whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final MediaData info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // MediaData.empty() is compared by reference, so only that instance counts as
                    // no stream data. With a stream title, the dialog title is the item title, two
                    // line separators, then the stream title: item Radio and stream title Song
                    // give Radio, a blank line, then Song.
                    if (info != null && info != MediaData.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastTagValue = new StringBuilder();
                        // A non-zero status selects the online text and zero the offline text. The
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        int stringId = info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcastTagValue.append(getString(stringId)).append(separator);
                        shoutcastTagValue.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(separator);
                        shoutcastTagValue.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(separator);
                        shoutcastTagValue.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(separator);
                        shoutcastTagValue.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = shoutcastTagValue.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so updateTrackInfoLabels
                    // hides those sections and only the title, stream details and description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A dialog opened from a lookup starts at the top; a saved offset is only
                    // applied when the dialog is restored from saved state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog above has dropped the spinner. showDialog here triggers
                    // onPrepareDialog, which fills the labels.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. While no menu item exists
     * yet, it only records the request so that onCreateOptionsMenu repeats it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any recorded request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Reads the per-activity preferences of getPreferences, not the shared file of getPrefs. With
     * no saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION (-1), as with an empty list or no row that
     * fits completely, is stored as 0. The player state name and current track index go into the
     * same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Attaches the playlist to the list, creating the adapter on first use, restores the scroll
     * position and then runs any pending autoplay. It does nothing before onCreate has found the
     * recycler view.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio200575);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a track already playing or paused on this list is never restarted. autoPlayTrack is
            // consumed even when nothing plays.
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no request pending, the method returns before clearing autoPlayPending,
                // which is already false in that case.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, hands the whole playlist to the service and sends a play intent with
     * the index. The track is looked up through the adapter, so position is an adapter row and
     * recyclerView must exist; a row the adapter has no item for plays nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi treat the title as missing and
            // write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent binds the service and the UI waits for
            // onServiceConnected. bindRequested is set first, which keeps onStart from binding
            // again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    // Makes the service use the freshly loaded playlist while keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs when a loaded or expanded playlist arrives. The current index is recomputed only
        // when the service's contents differ from the activity's previous playlist. If the service
        // then holds a different playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.hasSameContents(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at it is the one playing.
                    // Otherwise the playing item is searched for in the new list, first by
                    // identity, then by URI. Example: a playing item at index 5 of the old list
                    // found at index 3 of the new one makes 3 current. An index that is not found
                    // (-1) is not applied.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state, whether or not its contents
                // changed.
                newPlaylist.playerState = audioService.getState();
            }
            // Runs even when the service had no playlist. Every hand-over resets the resume
            // position.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sellarex.KicauBurungKolibri.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the playlist, then the service, then OFF. loadRepeatPref supplies OFF
     * as its default, so it returns null only when no preferences object is available, and only
     * then are the fallbacks reached.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default. Whenever preferences
     * exist, the stored value or SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            String shuffleStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatStr);
        }
        return result;
    }

    /**
     * True when the service's playlist is the same as this activity's, whether it is playing,
     * paused or stopped. Most UI updates and all broadcast handling of AudioServiceReceiver depend
     * on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id = R.string.ringtone;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so the result
     * there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as a phone; only a reported PHONE_TYPE_NONE counts as
     * having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song", no album, artist "X", year "Y" gives "Song (X, Y)". The URL follows
     * after a space when the item allows sharing it. Without a title, only the URL is used.
     */
    private String buildShareText(AudioItem track) {
        // Starts empty. With no title but a URI the URI alone is used; with neither, or with a
        // null track, the text stays empty.
        String shareText = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            shareText = track.title;
            boolean hasTagValue = hasAlbum || hasArtist || hasYear;
            if (hasTagValue) {
                shareText += " (";
                if (hasAlbum) {
                    shareText += album;
                    if (hasArtist) {
                        shareText += ", " + artist;
                    }
                    if (hasYear) {
                        shareText += ", " + year;
                    }
                }
                else if (hasArtist) {
                    shareText += artist;
                    if (hasYear) {
                        shareText += ", " + year;
                    }
                }
                else { // hasYear must be true
                    shareText += year;
                }
                shareText += ")";
            }
            if (track.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                // The URI is appended after a space only when the item allows sharing it. Example:
                // title Song with only year Y and a shareable URI u gives Song (Y) u.
                shareText += track.uri;
            }
        }
        else if (track != null && track.uri != null && track.uri.length() > 0) {
            shareText = track.uri;
        }

        // The result is always the listening_to format with shareText filled in, even when
        // shareText is empty.
        return getString(R.string.listening_to, shareText);
    }

    // requestCode is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestStoragePermission(int requestCode, int item) {
        // Records the pending request first, so that both the explanation dialog and
        // onRequestPermissionsResult know which item and sound type to use. If the permission is
        // already held, the sound is set at once and the pending values are cleared.
        pendingPermissionCode = requestCode;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the user has declined before, an explanation dialog comes first. Its OK
            // requests the permission with the stored code; the other button or cancelling drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio200575.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so no request stays pending.
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult then continues with requestStoragePermission
     * using the stored code and item.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item) {
        pendingPermissionCode = requestCode;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings action takes the app's package URI as its data.
                                intent.setData(Uri.parse("package:com.sellarex.KicauBurungKolibri"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * True only in the MEDIA_MOUNTED state; storage that is read-only or absent counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String mountState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountState);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, track not a live stream,
     * and for a ringtone a device with telephony. Only then does SetRingtoneService receive the
     * track, the playlist folder and the type. Its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int item, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(item)) {
                    track = playlist.getItem(item);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A wifi-only device would use the ringtone as its notification sound too
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_ITEM",
                                track);
                        serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // If additional is a non-null, non-empty string, it will be displayed to the user
    // as a toast message.
    private void showToast(String additional) {
        if (additional != null && additional.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(additional);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and this playlist is
     * the service's, play otherwise. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop clears the field. When the service is missing or holds another playlist, the
     * controls reset to 0:00 and no_track and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are only read once the service reports itself prepared; before
            // that the bar just shows 0.
            if (audioService.isPrepared()) {
                // Inform the seek bar of our maximum
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only if there is no cached title view, no status text, or
                // the no_track text. Otherwise a text set earlier by a broadcast stays.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String progressStr = "0:00";
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    progressStr = getTimeTextFor(progress);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(progressStr);
                String totalStr = "0:00";
                int total = audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00, like an unknown position.
                if (total != -1) {
                    totalStr = getTimeTextFor(total);
                }
                setTotalTimeText(totalStr);
                // Starts the one-second polling loop, which stops by itself once playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set the progress listener for this seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // We're not interested in programmatically generated changes
                    // to the progress bar's position.
                    if (fromUser) {
                        // The listener outlives this call, so it checks again: only the service's
                        // own playlist is seeked, while for another playlist the label still
                        // follows the finger.
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeTextFor(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            // Reached only when audioService is non-null, because the early return above covers
            // the null case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Turns milliseconds into display text; the format comes from TimeFormat.
     */
    private String getTimeTextFor(int millisecs) {
        return TimeFormat.format(millisecs);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view exists, so later comparisons and saved state
     * see the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Derives activeColor and inactiveColor and tints the controls. textColor -1 means: use the
     * toolbar theme's primary text colour. Opaque white is the same int, so it takes that path
     * too. With no toolbar theme, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
        // when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme),
                    activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for enabled modes.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers tell the buttons apart by the which
     * argument. Dismissing by back or by an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String info,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder promptBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        promptBuilder.setMessage(info)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        promptBuilder.create().show();
    }

    /**
     * Does nothing while the time view has not been looked up yet. Otherwise it stops the timer
     * and leaves the time visible, so stopping halfway through a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected decodes. An invalid position gets no entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only when the track exists. The sound and share entries depend
            // on their flags, and the ringtone entry also needs telephony.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio200575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission
        // was granted there, the stored request continues to the storage permission; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop become intents to the service. Prev and
     * next go to the service only for its own playlist; otherwise they just move this playlist's
     * index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over this playlist and restarts from its current index (0
                    // without a playlist), so playback moves to this list even if the service held
                    // another.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // message.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the context menu: the item id is the track position and the group id the action.
     * Group 6 only stores the track and shows the loading dialog, whose onPrepareDialog starts the
     * lookup. Groups 1 to 3 first ask for the write-settings permission if it is missing,
     * otherwise go straight to the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) { // The track info item
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingInfoItem = track;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share builds the text from the track's tags and URI; an empty result falls back to
            // the accent name.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String shareText = buildShareText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getAccentName(this, accentColorIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a non-live track and plays it once done. The play intent is wrapped in a
            // PendingIntent that the cache service can fire later. It names the playlist id, the
            // manager prefix and the title, and carries a pending load intent for the playlist
            // file.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next(). PendingIntents with equal
                        // intents and equal request codes are matched as one, so distinct codes
                        // keep these two apart.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = track.title;
                        Intent autoplayIntent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio200575_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio200575_PlaylistManager.createLoadIntent(this,
                                "Audio200575_playlist.json");
                        autoplayIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadWithAutoplay(track.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, with the same choice between a direct call and an
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart. For the current track the service seeks to 0 and the cached progress is
            // reset. For other tracks only the cached progress is reset, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Known groups return true even when a guard
                // skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads the autoplay extra and obtains a
     * playlist. If the manager is idle, an expandable list is loaded from file in the background
     * and a plain one is built from the resource arrays at once. If the manager is busy, this
     * activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio200575_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id from its own layout file.
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        ImageButton previous = findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1) {
            accentColorIndex = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Saved state is restored before the playlist is requested, because the max age chosen
            // below depends on whether a track-info dialog is coming back.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as restoring too, since the loading dialog comes
            // back and starts the lookup again.
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Play-from-start is never requested at creation; only an explicit AutoPlayTrack extra
        // leads to autoplay.
        autoPlayPending = false;

        // This activity starts a load itself only when the manager is idle; otherwise it relies on
        // the broadcast of the job already running.
        if (!Audio200575_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio200575_track_types,
                    R.array.Audio200575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age of the saved file: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || restoringTrackInfo) { // Reload the saved playlist immediately
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio200575/playlist_2";
                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio200575_track_files,
                        R.array.Audio200575_track_titles,
                        R.array.Audio200575_track_descriptions,
                        R.array.Audio200575_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the saved
            // PlaylistIsExpandable value stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio200575_track_types,
                        R.array.Audio200575_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio200575_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // This specifies the default volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Showing either one later goes through onPrepareDialog,
     * which fills the labels or starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that updateTrackInfoLabels can fill it on every
                // prepare.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder promptBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                promptBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = promptBuilder.create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes the dialog, so the
                // next showDialog creates it again and onPrepareDialog starts fresh. With no task
                // running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Puts share on the toolbar when shareAsAction is set, and keeps the refresh item only when
     * the playlist can be expanded. A spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // The blink timer's ticks hold this activity, so they end with it.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position before expanding, so the list returns to it afterwards.
     * The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text and current URI when the service is
            // prepared, otherwise the current playlist item. An empty text falls back to the
            // accent name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorUtils.getAccentName(this, accentColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but return false, so the superclass sees the
            // selection as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored on every pause, so the next refreshTrackList can return to it
     * through restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        pausedForRetain = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the labels; for the
     * loading dialog it starts the lookup that suits pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfoLabels();
            }
            return;
        }
        if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem track = pendingInfoItem;
            if (track != null) {
                // A live stream gets a stream-metadata query unless its URL matches
                // lastFailedStreamUrl, in which case the info appears at once with empty data.
                if (track.type.isLiveStream()) {
                    if (differsFromLastFailedStream(track.uri)) {
                        pendingInfoItem = track;
                        // It is a stream
                        StreamMetadataTask task = new StreamMetadataTask(new Audio200575ResultListener(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{ track.uri });
                        return;
                    }
                    showTrackInfo(track, MediaData.empty());
                    return;
                }
                pendingInfoItem = track;
                TrackInfoCallback listener = new Audio200575TrackInfoCallback(this, track);
                // Asset tracks are read through a file descriptor from the app's assets. The path
                // gets the playlist folder prefix: folder sounds and file a.mp3 give sounds/a.mp3,
                // while a null or empty folder leaves the file name alone.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filePath = track.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the lookup is ended and the info is shown
                        // through a posted runnable.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio200575ShowInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                // Any other track is treated as a remote file, and its metadata is fetched from
                // the URI.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{ track.uri });
                return;
            }
            // With no pending item there is nothing to look up: the loading dialog is removed and a
            // message tells so.
            if (mainHandler != null) {
                mainHandler.post(new Audio200575ErrorRunnable(this));
            }
        }
    }

    /** Ends the track-info lookup: clears the running task and the pending item. */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoDialogState() {
        trackInfoScrollY = 0;
    }

    /** Copies the trackInfo* fields into the track-info dialog's views. */
    void updateTrackInfoLabels() {
        // Does nothing until the dialog view exists.
        if (trackInfoView == null) {
            return;
        }
        TextView title = trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            // A null or empty title shows the track_has_no_title text.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title.setText(trackInfoTitle);
            }
            else {
                title.setText(getString(R.string.track_has_no_title));
            }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (heading, divider line, text) is shown only when its text is
        // non-empty, and hidden completely otherwise. The same rule repeats for album, year,
        // stream details and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText(trackInfoArtist);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
                album.setText(trackInfoAlbum);
                album.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
                album.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
                year.setText(trackInfoYear);
                year.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
                year.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTags = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTags != null) {
                shoutcastTags.setText(trackInfoShoutcast);
                shoutcastTags.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTags != null) {
                shoutcastTags.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView description = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(trackInfoDescription);
                description.setVisibility(View.VISIBLE);
                // Restore the saved scroll position once the layout is done
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
                description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made through the player buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the storage requests of requestStoragePermission; the sound is set only
        // when the first result is a grant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable playlist, continues from the manager's last state: EXPANDED starts another
     * expansion, SAVED reloads the file with a 24-hour max age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio200575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being replaced by a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // The pending track is stored so that onCreate can bring back the loading dialog and
        // repeat the lookup.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown.
        // Otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per started period, registers the three local receivers, then
     * brings the player UI up to date.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // bindRequested stays set until onStop, so repeated onStart calls, or a bind already
        // started by playTrackAt, do not bind the player again. The cache service is bound in the
        // same step.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 matches the value sent by the play button and by the autoplay intent.
            intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved here unless the manager is
     * already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio200575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset along with serviceBound, so onStart binds again after the next
        // start. A bind still pending, or whose service disconnected, is released too.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next updatePlayerUi and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is removed, since the receiver that would hide it has just been
        // unregistered.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // If the palette swatch could not be retrieved, swatchColor will be -1.
        if (swatchColor != -1) {
            // The music controls bar takes the swatch colour as its background; the control tints
            // then follow the foreground colour.
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Recognises the success and error broadcasts of SetRingtoneService; neither leads to further
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handled = false;
            if ("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET".equals(action)) { // success
                handled = true;
            }
            if (!handled && "com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Applies the manager's results to this activity: a loaded or expanded playlist replaces the
     * current one, a missing file leads to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced, so it compares the service's playlist with
            // the old activity playlist. It is also true when the service has no playlist.
            boolean streamIsOrWillBeCurrent = Audio200575.this.audioService != null &&
                    (Audio200575.this.audioService.getPlaylist() == null ||
                            Audio200575.this.audioService.getPlaylist().isSameAs(Audio200575.this.playlist));
            if ("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The modes are read before the playlist is replaced and put on the new one, so a
                // loaded file cannot change them.
                Playlist.RepeatMode repeat = Audio200575.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio200575.this.getShuffleMode();
                Playlist loadedPlaylist = Audio200575_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio200575.this.playlist = loadedPlaylist;
                    // Keep the user's repeat and shuffle modes on the new playlist
                    Audio200575.this.playlist.repeatMode = repeat;
                    Audio200575.this.playlist.shuffleMode = shuffle;
                    Audio200575.this.syncServicePlaylist(Audio200575.this.playlist);
                    Audio200575.this.refreshTrackList();
                    Audio200575.this.updateShuffleIndicator(Audio200575.this.getShuffleMode());
                    Audio200575.this.updateRepeatIndicator(Audio200575.this.getRepeatMode());
                    // save playlist to cache
                    Audio200575.this.savePlaylist();
                    // The service takes the new object only when it held this playlist or none;
                    // another playlist keeps playing untouched.
                    if (streamIsOrWillBeCurrent) {
                        Audio200575.this.audioService.setPlaylist(Audio200575.this.playlist);
                        Audio200575.this.audioService.resumePosition = 0;
                    }
                    Audio200575.this.updatePlayerUi();
                    // After a reload onto a paused service the time blinks again, as it does in
                    // onServiceConnected.
                    if (audioService != null && Audio200575.this.isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                expandPlaylist();
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load but without saving, because expandPlaylist already asked the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                Playlist.RepeatMode repeat = Audio200575.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio200575.this.getShuffleMode();
                Playlist expandedPlaylist = Audio200575_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio200575.this.playlist = expandedPlaylist;
                    Audio200575.this.playlist.repeatMode = repeat;
                    Audio200575.this.playlist.shuffleMode = shuffle;
                    Audio200575.this.syncServicePlaylist(Audio200575.this.playlist);
                    Audio200575.this.refreshTrackList();
                    Audio200575.this.updateShuffleIndicator(Audio200575.this.getShuffleMode());
                    Audio200575.this.updateRepeatIndicator(Audio200575.this.getRepeatMode());
                    if (streamIsOrWillBeCurrent) {
                        Audio200575.this.audioService.setPlaylist(Audio200575.this.playlist);
                        Audio200575.this.audioService.resumePosition = 0;
                    }
                }
                Audio200575.this.hideRefreshMenu();
                return;
            }
            // Nothing to do on PLAYLIST_SAVED
            if (!"com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here. Their status extra names a PlaylistStatus, and
                // valueOf throws for an unknown name; only ERROR_EXPANDING needs the spinner
                // hidden.
                String status = intent.getStringExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio200575.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to empty unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs updatePlayerUi again, which also restarts the polling loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and the label only while the seek bar is
                    // known.
                    int position = intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeTextFor(position));
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A new text while stopped becomes empty when a
                // title other than no_track is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sellarex.KicauBurungKolibri.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no handling; an ERROR broadcast shows its message as the
                // title.
                String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it.
         */
        Audio200575 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Returns whether any cache entry changed, so onPostExecute redraws the list only
            // then. The loops stop early when the task is cancelled.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }
            boolean validate = CacheSettings.isCacheEnabled();
            boolean recover = CacheSettings.isAutoDownloadEnabled();
            // With the player available, states are also checked against the playing track;
            // without it, only the cached flags are checked against the files.
            if (activity.audioService != null) {
                boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playingTrack;
                if (playlistIsCurrent) {
                    playingTrack = activity.audioService.getCurrentItem();
                }
                else {
                    // For another playlist an empty item stands in as the playing track, so no row
                    // counts as current.
                    playingTrack = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(playingTrack);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // fileExists is true only when validation is enabled, a file name
                                // is recorded and that file exists. A cached item that fails this
                                // loses its cached flag.
                                boolean fileExists = validate &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An item marked DOWNLOADED but not flagged as cached is flagged
                                // when its file exists, and reset to NONE otherwise.
                                boolean fileExists = validate &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, items still QUEUED are requested again,
                            // skipping live streams and items that cannot be downloaded.
                            if (recover && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsCurrent || !isCurrent)) {
                                // Rows left in PLAYING or STREAMING that are no longer the current
                                // track are set to STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused. When it is neither, the state is left as it
                        // was.
                        if (playlistIsCurrent && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
            }
            else {
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = validate &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                // Without the player, a cached item whose file checks out is
                                // skipped and otherwise unflagged. A DOWNLOADED item is flagged or
                                // reset to NONE as above, and any other item is skipped.
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = validate &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter can be notified directly. A
            // cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
