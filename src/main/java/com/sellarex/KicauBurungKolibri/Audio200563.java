/*
 * Runs an audio playlist screen: it obtains a playlist, shows it in a list with player controls,
 * and passes play, pause, seek, shuffle, repeat, download, share, track-info and ringtone requests
 * on to services. onCreate either builds the playlist from resource arrays or asks
 * Audio200563_PlaylistManager to load or expand a saved one, and PlaylistManagerReceiver turns
 * that manager's broadcasts into the playlist field. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes all of it, so the UI
 * follows the services only between those calls. Ringtone requests carry pendingType and
 * pendingPosition across the write-settings screen and the storage permission prompt.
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
 * Audio activity.
 */
public class Audio200563
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    //region constants
    // Playlist
    /** Playlist name */
    private static final String PLAYLIST_NAME = "Audio200563/playlist_1";
    /**
     * File name given to the playlist manager for every load, save and expand request, and inside
     * the download-and-play intent, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio200563_playlist.json";
    /** Maximum age of a loaded playlist */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    private static boolean defaultEnabled = true;

    // Ringtone setting (external storage file save) permission request codes
    /** Ringtone */
    private static final int REQUEST_FILE_PERMISSION_RINGTONE = 1;
    /** Notification sound */
    private static final int REQUEST_FILE_PERMISSION_NOTIFICATION = 2;
    /** Alarm sound */
    private static final int REQUEST_FILE_PERMISSION_ALARM = 3;
    /** Request code for the system write settings screen */
    private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is where the track-info lookup starts, and the info dialog takes its place
     * when the lookup ends.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Shared by every instance of this activity; isParentReachable is its only user here and
     * passes it "material".
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    //endregion

    //region activity fields
    /** Toolbar color */
    private int toolbarColor;
    /** Current status text (track title or "no track") */
    private String statusText;
    /**
     * Null until audioConnection connects, and set back to null in onDestroy.
     * onServiceDisconnected clears only serviceBound and keeps this reference, so the code checks
     * the reference for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only once cacheConnection has connected; onStop unbinds the cache service only while
     * this is true and then resets it.
     */
    private boolean cacheBound;
    /**
     * When null, the download and delete context actions start AudioCacheService with an intent
     * instead of calling it directly; cancel-download needs it bound and does nothing without it,
     * and rewind then only resets the current track it is playing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
     * creates and registers a missing one, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before any receiver exists; all three receivers register through it, so
     * they hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop; its loops check isCancelled
     * between items, so a cancel stops the work early.
     */
    private CacheSyncTask cacheTask;
    /** Content view of the track info dialog */
    private View infoView;
    // Track info
    int infoScrollY;
    /**
     * The info fields hold the text the track-info dialog shows: fillTrackInfo writes them,
     * updateTrackInfoLabels copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation so a reopened dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    // Result of metadata retrieval
    AudioItem pendingItem; // Track to get info for
    /**
     * Holds whichever of the stream, asset or remote lookup tasks is running, so the progress
     * dialog's cancel listener and onDestroy can cancel it.
     */
    LoadTask infoTask; // Used to retrieve the info
    /**
     * A live stream whose uri equals this value is not queried again, and onPrepareDialog shows
     * the dialog with empty metadata instead. It is volatile so a write on one thread is seen by
     * reads on another, and it survives recreation through the instance state.
     */
    volatile String lastFailedStreamUrl;
    // Flag: the playlist has a refreshable source and needs the refresh icon
    private boolean playlistExpandable;
    /** Whether the first track should be played once the playlist and service are ready */
    private boolean needsAutoPlay;
    /** Flag to track whether we're in {@link #onRetainCustomNonConfigurationInstance()} */
    private boolean retainingInstance;
    // References
    /** Recycler view */
    protected RecyclerView recyclerView;
    /** Layout manager */
    protected LinearLayoutManager layoutManager;
    /** Refresh menu item */
    private MenuItem refreshItem;
    /** Whether the progress wheel for the refresh item should be shown */
    private boolean progressPending;
    /** Whether a refresh menu item should be show (i.e. the playlist is expandable) */
    private boolean needRefreshAction;
    /** Flag to show whether the current track info dialog is being shown */
    boolean showingTrackInfo;
    // Operations
    private Playlist playlist; // Main playlist
    private AudioCacheOperations cacheHandle;
    // UI master object references
    /** Seek bar */
    private SeekBar seekBar;
    /** Current time label */
    private TextView currentTimeView;
    /** Total time label */
    private TextView totalTimeView;
    /** Track name label */
    private TextView trackTitleView;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;

    /**
     * -1 means not read yet; onCreate fills it once from ColorUtils, and both share actions pass
     * it to ColorUtils.getAccentName for their fallback text.
     */
    int defaultColor = -1;
    // Pending ringtone request
    /** Type of the pending ringtone request */
    private int pendingType = -1;
    /** Playlist position of the pending ringtone request */
    private int pendingPosition = -1;
    // Type of player for the current playlist
    private StreamType playerType = StreamType.STREAM;
    // Toast
    private Toast toast = null;
    // Color management
    /** Icon/text color */
    private int iconColor = -536870913;
    /** Dimmed shuffle/repeat color */
    private int iconColorDim = -536870913;
    // Service binding state
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for audioConnection, before the connection completes.
     * This keeps onStart from binding a second time and lets onStop unbind a bind that never
     * connected.
     */
    private boolean bindRequested = false;
    // Feature flags
    /** Show ringtone menu option */
    private boolean ringtoneEnabled = true;
    /** Show notification menu option */
    private boolean notificationEnabled = true;
    /** Show alarm menu option */
    private boolean alarmEnabled = true;
    /** Show share context menu option */
    private boolean shareEnabled = true;
    /** Show share options menu item */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick: when true, the next tick makes the time label visible, and when
     * false it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted to it from lookup callbacks run
     * on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /** Track requested to be auto-played by the starting intent */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, brings the controls up to date, reconciles the two
     * playlists and then runs any pending auto-play. Auto-play comes last so that it plays from
     * whichever playlist object the reconciliation chose.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, and the service is read from its serviceRef; the
            // null checks that follow cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Starting the blink here marks a paused track as soon as the activity rebinds,
            // without waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service has a non-empty playlist that isSameAs ours,
                // we adopt the service's instance so both sides share one object and its current
                // index. If the service has no playlist or an empty one, it gets ours. If it has
                // some other non-empty playlist, that playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's resume position and resume flag, the same reset
                        // that playTrackAt and the pause, stop and rewind actions do before they
                        // act.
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
                // A track index from the starting intent wins over needsAutoPlay. Either one is
                // consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }
            // Runs even without a service, so the shuffle and repeat icons show the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference and bindRequested stay as they
            // are, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as audioConnection: the service is read from
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The two file calls run before the sync task is created, so the task reads cache
            // items from the file they leave selected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio200563_cache.dat");
            // owner must be set before execute, because doInBackground and onPostExecute read
            // every playlist and service field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio200563.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /** Blinks the current time label while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked up the time label; after that they
            // alternate the label between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posts itself again after 1000 ms only while the service reports playing, so the
            // chain ends on its own after a pause or stop. refreshPlaybackUi starts a chain when
            // it finds playback running.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is available; the bar then gets -1 and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio200563.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //region analytics and activity settings
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title and type reported for analytics; the type is the fixed string "Audio".
        return getString(R.string.Audio200563_activity_title);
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
        // Asks the shared static helper whether a parent activity can be reached, passing
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Audio" and appends "_event", which gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region overrides
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu passes the playlist position as the item id, so the id is the
        // row this action applies to; -1 is not a row and goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1, 2, 3, 4 and 6 are the ones onCreateItemContextMenu adds; the remaining groups act
        // on the same position.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // If the app may already write system settings, the storage permission check
                    // comes next. Otherwise the user is first sent to the write-settings screen,
                    // and onActivityResult continues with the stored type and position.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_FILE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_FILE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_FILE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_FILE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_FILE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_FILE_PERMISSION_ALARM, position);
                    }
                }
                break;
            case 4: {
                // "Listening to..."
                if (shareEnabled) {
                    // shareIntent stays null on every failure path, so startActivity runs only
                    // when a playlist item was found; each failure gets its own toast.
                    Intent shareIntent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            // If describeItem yields an empty string, the text falls back to the
                            // listening_to format filled with the accent name of defaultColor.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getAccentName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio200563.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio200563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the lookup for this item.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items qualify. The PLAY intent built below is
                    // wrapped in a PendingIntent and handed to the cache service together with the
                    // download, so playback is started from that intent rather than from this
                    // activity.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent returns an existing one when both the request code and the
                        // intent match, so distinct codes keep an earlier request's extras from
                        // being reused.
                        int requestId = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = audioItem.title;
                        String trackUri = audioItem.uri;
                        Intent playIntent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", position);
                        // Player type 0 is the value every PLAY and START intent in this activity
                        // sends.
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_ID", playlist1.id);
                        }
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_MANAGER_PREFIX", Audio200563_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TITLE", title);
                        }
                        // A second PendingIntent, built by
                        // Audio200563_PlaylistManager.createLoadIntent for the playlist file, goes
                        // along so that whoever handles the play intent can have the playlist
                        // loaded again.
                        Intent loadPlaylistIntent = Audio200563_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same uri, autoplay flag and play intent go to
                            // AudioCacheService as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.downloadWithAutoplay(trackUri, false, true, pendingIntent);
                            } else {
                                Intent queueIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", trackUri);
                                queueIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(queueIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // getService returned null, so no playback can be scheduled and the
                            // user is told the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Plain download uses the same eligibility as download-and-play, split
                        // into two tests; the fallback DOWNLOAD intent has AUTOPLAY false and no
                        // play intent.
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent queueIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track; in any other case the action is ignored.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    // For the current track, the service seeks to 0 and the cached progress is
                    // reset as well. For any other row, only the cached progress is reset, and
                    // only when the cache service is bound. The list is redrawn only if one of
                    // these happened.
                    boolean changed = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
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
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent to AudioCacheService as
                        // a DELETE intent; with one it is a direct call.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its checks led it to do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The receivers registered in onStart use this manager, so it must exist before onStart
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Toolbar
        setToolbarTitle(R.string.Audio200563_activity_title);
        // Player controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID as the inflated id leaves the
        // inflated root with the id its own layout gives it. If inflation yields nothing, the stub
        // is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // them often; the other controls only need their click listener, which is this activity.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Recycler view with layout manager
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because refreshPlaybackUi, playTrackAt and the
        // receivers call recyclerView.getAdapter() without a null check. A fixed size lets
        // RecyclerView skip relayout when only its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Default color
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }
        // Restore state
        boolean restoringInfo;
        if (state != null) {
            // restoringInfo becomes true when the info dialog was showing or a lookup was running,
            // and below it decides the maximum playlist age.
            restoringInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            // Each key here must match the key onSaveInstanceState writes.
            lastFailedStreamUrl = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringInfo = true;
            }
            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum = state.getString("TrackInfoAlbum");
            infoArtist = state.getString("TrackInfoArtist");
            infoYear = state.getString("TrackInfoYear");
            infoShoutcast = state.getString("TrackInfoShoutcast");
            infoDescription = state.getString("TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the remembered title text back into the label.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        // Start behavior
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // If the playlist manager is idle, this is a fresh start: an expandable playlist is
        // requested from the manager, and any other playlist is built here from the four resource
        // arrays. If the manager is busy, its result arrives later as a broadcast to
        // PlaylistManagerReceiver, so only the flags are set and the spinner shown.
        if (!Audio200563_PlaylistManager.isLoadingOrExpanding(this)) {
            // First start, load the initial list
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio200563_track_types, R.array.Audio200563_track_files);
            // As a worked value: with no info state, the load accepts a saved playlist up to
            // 86,400,000 ms old (24 × 60 × 60 × 1000); otherwise the age limit passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a day-old playlist unless track info state is being restored
                loadPlaylist(!showingTrackInfo && !restoringInfo ? MILLISECONDS_PER_DAY : 0L);
            } else {
                // Build the initial list
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_NAME;
                // addTracks returns the builder that the modes and id are set on; getShuffleMode
                // and getRepeatMode supply the saved preferences.
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio200563_track_files, R.array.Audio200563_track_titles, R.array.Audio200563_track_descriptions, R.array.Audio200563_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same id expandPlaylist gives its
                // playlist.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // refreshList installs the adapter for the new playlist and scrolls back to the
                // saved position.
                refreshList();
            }
        } else {
            if (state == null) {
                // Without saved state the expandable flag must be worked out again; the chained
                // assignment gives needRefreshAction the same value, so the refresh menu item
                // appears.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio200563_track_types, R.array.Audio200563_track_files);
            }
            if (Audio200563_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Set audio volume control to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Initialize the ad layout
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Get current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation is recorded here from the default display.
            lastRotation = display.getRotation();
        }
        // -1 takes the icon color from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Create the dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // infoView is kept in a field because updateTrackInfoLabels and
                // onSaveInstanceState read this dialog's views.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // recorded as showing in the saved state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case PROGRESS_DIALOG: {
                // Create the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task, drops the item and
                        // removes the dialog, so the next showDialog builds a fresh one and
                        // onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced to show as an action with its icon; when it
        // is off, the item is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is kept only when a refresh action is wanted. A spinner requested before
            // the menu existed (progressPending) is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed ad handling, the ad layout is loaded again.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and forgotten, along with the item it was for.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // With the reference dropped, callbacks that arrive after destruction see null and skip
        // their service calls.
        audioService = null;
        // The blink timer's ticks hold this activity, so they end with it.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when there is a playlist; otherwise the base
                // class gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // With a prepared service, the text comes from its now-playing text plus the
                // current item's uri when that is shareable. For example, now-playing "Song A"
                // gives the listening_to text for "Song A", then a space and the uri. The no_track
                // placeholder is never used as the text. Without a prepared service, the
                // playlist's current item is described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAccentName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but report unhandled, so the base class also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items left unhandled fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and current track in the activity's
        // preferences, even if the process is killed later.
        saveListState();
        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The labels are refreshed only while the dialog is meant to show and its view
                // exists.
                if (showingTrackInfo && infoView != null) {
                    updateTrackInfoLabels();
                }
                break;
            }
            case PROGRESS_DIALOG: {
                // There are three lookups, each stored in infoTask so it can be cancelled. A live
                // stream gets StreamMetadataTask, unless it is the stream that failed last, in
                // which case the dialog shows at once with empty metadata. An asset gets
                // AssetInfoTask reading its file descriptor. Anything else gets RemoteMetadataTask
                // with the uri.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream: read the stream's status page unless it failed before
                        if (differsFromLastFailedStream(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamMetadataTask.ResultListener listener = new Audio200563ResultListener(this, audioItem);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, MediaData.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    TrackInfoCallback listener = new Audio200563TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Retrieve metadata from asset file
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist.folder;
                            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                            // while a null or empty folder leaves "a.mp3". This reads
                            // playlist.folder, so a playlist must be loaded.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            // The asset could not be opened: the lookup state is cleared and the
                            // dialog is shown through a posted runnable instead of from inside
                            // onPrepareDialog.
                            e.printStackTrace();
                            // Could not open asset file
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio200563ShowInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Retrieve metadata from remote source
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // No track to get info for
                if (handler != null) {
                    // There is no item to look up. The error runnable is posted so it runs after
                    // onPrepareDialog returns.
                    handler.post(new Audio200563ErrorRunnable(this));
                }
                break;
            }
        }
    }

    /** Ends the track-info lookup: clears the running task and the pending item. */
    void endTrackInfoLookup() {
        // Called when a lookup finishes; it clears the same two fields that showTrackInfo and the
        // progress dialog's cancel listener clear.
        infoTask = null;
        pendingItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoDialogState() {
        // Resets the saved scroll offset so the next info dialog opens at the top.
        infoScrollY = 0;
    }

    /** Copies the info* fields into the track-info dialog's views. */
    void updateTrackInfoLabels() {
        // There is nothing to fill before the info dialog has been created.
        if (infoView == null) {
            return;
        }
        // Track title
        TextView titleTextView = infoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // A null or empty title shows the track_has_no_title text.
            titleTextView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        }
        // Artist
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        TextView artistTextView = infoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream info and description all follow the same rule: a non-empty
        // value shows its heading, divider line and text, and an empty or null one hides all three
        // with GONE so no blank gap remains.
        if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(infoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        // Album
        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        TextView albumTextView = infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(infoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }
        // Year
        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        TextView yearTextView = infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(infoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }
        // Shoutcast info
        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(infoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }
        // Description
        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        TextView descriptionTextView = infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(infoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // Restore scroll position
                final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the current UI work, once the new
                    // description has been laid out. ScrollView clamps scrollTo to its content, so
                    // scrolling earlier could cut the offset short. The offset is restored only
                    // when a description is shown.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, infoScrollY);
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
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current mode; any shuffle mode other than SEQUENTIAL
        // checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry and switches it for ONE_TRACK and ALL_TRACKS.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the types checkStoragePermissionThenSet passed. Each one sets
        // the sound for pendingPosition only when the first result is a grant.
        switch (requestCode) {
            case REQUEST_FILE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_FILE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_FILE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This applies only to playlists with a refreshable source. An EXPANDED status starts a
        // new expansion, SAVED reloads the saved playlist with the one-day age limit, and any
        // other status keeps the current playlist.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio200563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a running lookup is saved only when present, and onCreate treats its
        // presence like a showing dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type is read again from the preferences on every start.
        playerType = PodcastPreferences.getStreamType(this);
        // Start the service and bind to it
        if (!serviceBound && !bindRequested) {
            // Both services are bound together, and only once. BIND_AUTO_CREATE creates a service
            // that is not running yet. The START intent, with player type 0, is the intent the
            // audio service is bound with.
            bindRequested = true;
            Intent intent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up broadcast receivers
        if (audioServiceReceiver == null) {
            // The filter lists the five AudioService broadcasts that AudioServiceReceiver handles;
            // each filter here also adds CATEGORY_DEFAULT.
            IntentFilter audioFilter = new IntentFilter("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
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
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects this shows the stopped state; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Audio200563_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding it.
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind service, also while the bind is pending or after the service disconnected
        if (bindRequested) {
            // bindRequested, not serviceBound, decides the unbind, because it stays true from
            // bindService until this point.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister broadcast receivers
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
        // The cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // This also clears progressPending, so the spinner is not restarted when the menu is next
        // created.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means there is no swatch background, so the controls bar keeps its color and only the
        // foreground color is applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            // The view with the music_controls id gets the swatch color as its background.
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Sets the content view for this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region PlaylistAdapter listener overrides
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group ids here match the cases in onContextItemSelected, and the item id is the row
        // position. Track info is offered only when the row has an item, and the ringtone entry
        // only on devices with a cellular radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region onActivityResult() override
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now granted and a request is
        // pending, the storage check continues; otherwise the request is dropped.
        if (requestCode == RESULT_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // User granted permission
                if (pendingType != -1 && pendingPosition != -1) {
                    checkStoragePermissionThenSet(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region View.OnClickListener override
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // Play button, i.e. either the current track or the first one
                if (audioService != null) {
                    // Play hands the playlist to the service and starts the playlist's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous button
                if (isPlayingCurrentPlaylist()) {
                    // When the service plays this playlist, previous and next are sent to it.
                    // Otherwise only the local current index moves and the list is redrawn, and
                    // playback does not start.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next button
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region playlist helper methods
    /**
     * Plays the playlist track with the given index.
     * @param position position of the track to play from the current playlist
     */
    private void playTrackAt(int position) {
        // The index is set even when no service is connected, so the row is marked current.
        // Playback starts only with a service and an adapter item at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection is gone, the PLAY intent is also used to bind. onServiceConnected
            // then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into an expansion. maxAge is in milliseconds.
        Intent intent = new Intent("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.action.LOAD", null, this, Audio200563_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Asks the playlist manager to expand the playlist from its sources and save it. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio200563_PlaylistManager.class);
        // Through its static setter, the manager receives an empty playlist carrying the name,
        // modes and id, and the intent carries the four resource array ids to build tracks from.
        // SAVE_AFTER_EXPANDING asks it to save the result. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio200563_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio200563_track_files);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio200563_track_titles);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio200563_track_descriptions);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio200563_track_types);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.action.SAVE", null, this, Audio200563_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager's static setter before the SAVE intent is sent, because
        // the intent carries only the file name.
        Audio200563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the current track if the service is
     * playing the same playlist.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist, and a service with no playlist
        // simply gets the new one. Index mapping runs only when the service playlist's contents
        // differ from this.playlist, which both receiver paths have already set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.hasSameContents(playlist)) {
                    // A service playing some other playlist keeps it, and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first as the same item and then by uri. For example, a service index of -1
                    // with the current item found at 4 gives 4, while an item found nowhere gives
                    // -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it is handed over, and
                // the resume position is reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    //endregion

    //region track info dialog
    /**
     * Builds a readable item description.
     * @param audioItem item
     * @return the "listening to" text for the item
     */
    private String describeItem(AudioItem audioItem) {
        // For example, title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
        // 1999)"; album "Best" alone gives "Song (Best)"; no extras leave "Song". A shareable uri
        // is appended after a space. Without a title only the uri is used, and with neither the
        // message is empty but is still wrapped by listening_to.
        String message = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artistTitle = audioItem.artist;
                String albumTitle = audioItem.album;
                String yearTitle = audioItem.year;
                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearTitle != null && yearTitle.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details += artistTitle;
                        if (hasAlbum) {
                            details += ", " + albumTitle;
                        }
                        if (hasYear) {
                            details += ", " + yearTitle;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += yearTitle;
                        }
                    } else {
                        details += albumTitle;
                        if (hasYear) {
                            details += ", " + yearTitle;
                        }
                    }
                    description = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    message = (description.length() > 0 ? description + " " : description) + audioItem.uri;
                } else {
                    message = description;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /** Fills the track info fields from the item and the stream metadata. */
    private void fillTrackInfo(AudioItem item, MediaData data) {
        String shoutcast;
        // MediaData.empty() is compared by identity, so only the shared empty instance counts as
        // having no metadata.
        if (data != null && data != MediaData.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Radio" with stream title "Now" becomes "Radio", two line
            // separators, then "Now"; an empty stream title leaves "Radio". The stream info is
            // five lines: status (online for any nonzero status), current and unique listeners,
            // peak, maximum and bitrate.
            infoTitle = data.getStreamTitle().length() > 0 ? item.title + separator + separator + data.getStreamTitle() : item.title;
            shoutcast = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, data.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, data.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, and the description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item and stream metadata.
     */
    void showTrackInfo(final AudioItem item, final MediaData data) {
        // The lookup state is cleared at once, while the dialog work is posted to the handler so
        // it runs on the UI thread even when a lookup callback calls this.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(PROGRESS_DIALOG) builds it again; the scroll offset is reset
                    // before showing so the new dialog opens at the top.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, data);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastFailedStream(item.uri);
                }
            });
        }
    }

    /** Returns {@code true} if the given address is not the one that last returned bad data. */
    private boolean differsFromLastFailedStream(String url) {
        // A null uri gives false, so a live item with no uri never starts a lookup; a null
        // lastFailedStreamUrl gives true for any non-null uri.
        return url != null && !url.equals(lastFailedStreamUrl);
    }
    //endregion

    //region confirmation dialog
    /**
     * Shows a confirmation dialog; the same listener handles both buttons.
     *
     * @param message  message to display
     * @param listener button listener
     * @param cancel   cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog any other way goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }
    //endregion

    //region play/pause helper methods
    /**
     * Shows the pause button while the current playlist is playing, otherwise the play button.
     * @param playing {@code true} if audio is playing, otherwise {@code false}
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this activity's playlist; playback of any
        // other playlist shows the play button.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region requestWriteSettingsThenSet() method
    private void requestWriteSettingsThenSet(final int type, int position) {
        // The type and position are stored before the dialog so onActivityResult can continue
        // after the settings screen; declining or cancelling clears them.
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for granting write-settings to the package named
                        // in the uri; the result comes back with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sellarex.KicauBurungKolibri"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }
    //endregion

    //region checkStoragePermissionThenSet() method
    private void checkStoragePermissionThenSet(int type, int position) {
        // The pending values are stored first because both the rationale dialog and the permission
        // request finish asynchronously. The request code is the type itself (1, 2 or 3), which
        // onRequestPermissionsResult maps back to a ringtone type.
        pendingType = type;
        pendingPosition = position;
        // Check for storage access permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation first, and
            // confirming then asks with pendingType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain what we need permission for
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Returns via onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audio200563.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Returns via onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission has been granted
        switch (type) {
            // The permission is already granted, so the type maps straight to a RingtoneManager
            // type (for example, 2 to TYPE_NOTIFICATION), and the pending request is cleared
            // afterwards.
            case REQUEST_FILE_PERMISSION_RINGTONE:
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_FILE_PERMISSION_NOTIFICATION:
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_FILE_PERMISSION_ALARM:
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }
    //endregion

    //region helper methods
    /**
     * Sets the ringtone, notification or alarm sound for the given {@link AudioItem}.
     * @param position position of the audio item inside the current playlist
     * @param ringtoneType ringtone type
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        // Make sure there is an SD card
        if (isExternalStorageMounted()) {
            // The checks run in order: external storage mounted, a playlist, an item at a valid
            // position, not a live stream, and a cellular radio for ringtones. Each failure shows
            // its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and
            // the type.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio200563.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio200563.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Service will display progress
                    Intent intent = new Intent(Audio200563.this, SetRingtoneService.class);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Audio200563.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio200563.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Audio200563.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the UI for the loaded playlist.
     */
    private void refreshList() {
        // There is nothing to do before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click, item-menu and context
        // listener, and later playlists replace its contents.
        if (recyclerView.getAdapter() == null) {
            // New list
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio200563));
        } else {
            // Changing current list
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different playlist
            // (the && binds before the ||), so a track already playing or paused on this playlist
            // is not restarted. autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0) {
                // See if there is an auto-play track pending from a prior service rebind
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    // Auto-play indicated and either we're not playing or paused on another playlist
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                // Start playing automatically
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending auto-play there is nothing more to do.
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing new toasts;
     * a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Colors the player controls; -1 takes the color from the toolbar theme. */
    private void applyToolbarColors(int color) {
        // -1 takes the primary text color of the toolbar theme, or keeps the current color when
        // the theme attribute is absent; any other value is used as given.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, themeId));
            }
        } else {
            iconColor = color;
        }
        // The dim color starts equal to the full color and becomes the theme's secondary text
        // color when a toolbar theme exists. Shuffle and repeat get the dim color, and every other
        // control gets the full one.
        iconColorDim = iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColorDim = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, themeId), iconColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed, and SHUFFLE shows it in full color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColorDim;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled
        // only when it does not already share its order with the local one, or when there is no
        // local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in full color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColorDim;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist, the icon and the preferences follow;
     * REPEAT_MODE is the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons are drawn from the modes getShuffleMode and getRepeatMode return.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Playlist.RepeatMode loadSavedRepeat() {
        SharedPreferences prefs = getPrefs();
        // A missing key gives OFF. The stored text must be an enum constant name, as setRepeatMode
        // writes it, or valueOf throws.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffle() {
        SharedPreferences prefs = getPrefs();
        // Works the same way for shuffle: a missing key gives SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // A private preferences file holding the two modes; the list position and current track go
        // to the activity's own getPreferences file instead.
        return getSharedPreferences("com.sellarex.KicauBurungKolibri.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference decides. The playlist, the service and finally OFF are consulted
        // only when loadSavedRepeat returns null, which happens only when getPrefs returns null.
        Playlist.RepeatMode mode = loadSavedRepeat();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle, ending at SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffle();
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

    /** Restores the playlist view to the position stored in the activity's preferences. */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing "listIndex" scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first visible position of the list and the playlist state to the activity's
     * preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example an empty list; position 0 is
            // stored then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Besides the list position, the playlist's player state name and current
                        // index are stored; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a flag showing whether the service is playing this activity's playlist.
     * @return {@code true} iff the service's playlist is this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // isSameAs decides whether the two playlists are the same; no service or no playlist gives
        // false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name returns false without touching the file system.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns a flag showing whether this device has a cellular radio.
     *
     * @return {@code true} unless the device reports no phone type
     */
    private boolean hasCellularRadio() {
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means there is
        // none.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the ringtone type name converted to a readable string.
     *
     * @param type ringtone type
     * @return the name of the given ringtone type
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted; any other type throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Returns a flag showing whether external storage is mounted.
     *
     * @return {@code true} iff external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes, so a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Starts the progress spinner on the refresh menu item, or remembers to do so once it exists. */
    private void startRefreshSpinner() {
        // Before the menu exists there is no refreshItem, so progressPending is set and
        // onCreateOptionsMenu starts the spinner later; the flag is also saved across recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Stops the progress spinner on the refresh menu item and clears the progress pending field. */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not known
                    // yet, there is no status text, or it still shows the no_track text, so a
                    // title already set from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition;
                    String timeString = "0:00";
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    timeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // only while the service plays this playlist, but the time label follows any drag
                // while a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No playback; reset UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so every row reflects the stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Unlike refreshPlaybackUi, this looks the seek bar up only when the field is empty.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the current time label to the given time string.
     *
     * @param str formatted time string
     */
    private void setCurrentTime(String str) {
        // The label is looked up once and cached; the blink timer and stopBlinking use this same
        // cached view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Sets the total time label to the given time string.
     *
     * @param str formatted time string
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }
    //endregion

    //region track title text helper methods
    /**
     * Sets the track title label and remembers the text as the status text.
     *
     * @param str title text
     */
    private void setTrackTitle(String str) {
        // statusText is updated even when no label exists yet, so the text can be applied later
        // and is saved in the instance state.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }
    //endregion

    //region time display indicator helper methods
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label is known. Otherwise it stops the timer and makes the
        // label visible, so stopping never leaves it hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region setRingtoneReceiver class
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //endregion

    //region playlistManagerReceiver class
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and the ERROR status are
            // acted on; PLAYLIST_SAVED leads to no action.
            String action = intent.getAction();
            Playlist currentPlaylist;
            if ("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before the playlist field is replaced. It is true when a
                // service exists and has either no playlist or one that isSameAs the old local
                // playlist. For example, a service with a null playlist gives true, and no service
                // gives false.
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the loaded playlist gets the saved
                // shuffle and repeat modes rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio200563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving right after loading writes the playlist back through the manager with
                    // the modes just applied.
                    savePlaylist();
                    // same can only be true with a non-null service, so audioService is known
                    // here.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink to show that playback is paused
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, which also saves
                // it.
                expandPlaylist();
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a load, minus the save, because the expansion request already asked
                // the manager to save. The spinner stops whether or not a playlist came back.
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio200563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect here, and it stops the spinner.
                String stateName = intent.getStringExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region audioCacheServiceReceiver class
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region audioServiceReceiver class
    /**
     * Receiver for the audio service broadcasts; ignored unless the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing shows the pause
                // button and resets the time while buffering. Stopped resets the bar, shows play
                // and blanks a real title. Playing refreshes everything. Paused shows play and
                // starts the blink. The list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Buffering
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is kept; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink to show that playback is paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.NOW_PLAYING_TEXT");
                // For example, an empty text shows no_track, and a text that arrives while the
                // service is stopped and a title is already shown becomes "", which blanks it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED leads to no action; an ERROR that carries a message shows that message
            // as the title.
            if (!"com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sellarex.KicauBurungKolibri.broadcast.ERROR".equals(action)) {
                // Track cannot be played
                String error = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    //endregion

    //region cacheSyncTask class
    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; both the background step and the UI step reach
         * the activity through it.
         */
        Audio200563 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Returns whether any cache item changed, so onPostExecute redraws only then. With a
            // service, each cached playlist item is checked against its file, the download queue
            // and the player; without one, only against its file.
            boolean itemChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another playlist playing, currentTrack is AudioItem.empty(), so
                    // isCurrentTrack is false for every item.
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // File sync: a cached flag is dropped when caching is off or the file
                            // is gone. A DOWNLOADED item without the flag gets it back if its file
                            // exists; otherwise its state returns to NONE.
                            if (owner.cacheService.containsItem(uri)) {
                                // Sync file existence with cache
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isCacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                // Sync with queue and player
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queue and player sync: with auto-download on, a QUEUED item that
                                // is downloadable and not live is downloaded. Otherwise a PLAYING
                                // or STREAMING state on anything but the service's current track
                                // of this playlist becomes STOPPED. cacheState comes from the item
                                // as read before the file sync.
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                // Sync file existence with cache
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Without a service the same file sync runs, skipping items that
                                // need no change; every change sets itemChanged.
                                if (cacheItem.cached) {
                                    if (isCacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return itemChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the boxed boolean from doInBackground; a cancelled task or a missing list
            // skips the redraw.
            Boolean itemChanged = (Boolean)result;
            if (!isCancelled() && itemChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
