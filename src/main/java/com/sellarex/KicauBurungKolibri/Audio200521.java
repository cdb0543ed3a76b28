/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, sending it
 * intents and following its state through local broadcasts. The playlist is built at once from
 * resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by
 * Audio200521_PlaylistManager, whose results arrive at PlaylistManagerReceiver. Controls first ask
 * isPlayingPlaylist whether the service holds this same playlist, and otherwise only move the
 * local cursor. A bound AudioCacheService keeps per-track download state, which CacheSyncTask
 * reconciles after each bind. onStart binds the services and registers the receivers; onStop saves
 * the list and releases them.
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

/**
 * Registered with PlaylistAdapter as both the row click listener and the row menu listener, so
 * taps arrive at onItemClick and long-press menus at onCreateItemContextMenu with the row's index.
 * The same instance is the click listener for every transport and indicator button wired in
 * onCreate, and onClick tells them apart by view id.
 */
public class Audio200521 extends AndromoActivity
	implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ItemMenuListener {
    /**
     * Background colour from the toolbar swatch, also painted onto the music controls bar. It
     * stays 0 until onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
	/**
	 * Content view of the track info dialog (id 2). onCreateDialog inflates it and onPrepareDialog
	 * fills it; onSaveInstanceState reads its scroll view's offset while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog. showTrackInfo and the tag callback write
	 * them, onSaveInstanceState saves them and onCreate reads them back, so a recreated activity
	 * shows the same dialog content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being looked up. onCreate treats a restored non-null value as a
	 * lookup in flight and then loads the playlist with a max age of 0. showTrackInfo, a cancel of
	 * the progress dialog and onDestroy set it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task for the track info dialog. It is kept so the progress dialog's
	 * cancel listener and onDestroy can cancel it; showTrackInfo clears it once a result arrives.
	 */
	LoadTask trackInfoTask;
	/**
	 * Read by differsFromLastFailedStream: a live stream whose address equals this value skips the
	 * metadata fetch. It crosses recreation under the bundle key "LastBad7Html". Because it is
	 * volatile, a write made on one thread is visible to later reads on another.
	 */
	volatile String lastFailedStreamUrl;
    /**
     * True when the resource track list needs expanding. It chooses between the manager-driven
     * load in onCreate and building the playlist in place, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready.
     * onServiceConnected or refreshList acts on it and clears it. onCreate always starts it as
     * false, and autoPlayTrack takes precedence when both are set.
     */
    private boolean autoPlayRequested;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null when onCreateOptionsMenu removed the entry or
     * has not run yet. expandRefreshAction and collapseRefreshAction swap a progress spinner in
     * and out of it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before refreshItem existed.
     * onCreateOptionsMenu shows the spinner when this is set. It is saved in the instance state,
     * so the request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Switches for the row context menu entries and the toolbar share action. The menu builder and
     * the item handler both check them, so turning one off both removes the entry and ignores a
     * selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and its cancel set it
     * false, and onCreate uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Accent colour used only to name a fallback in share text. -1 means unresolved, and onCreate
     * replaces it with ColorUtils.getDefaultColor.
     */
    int themeColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from the moment cacheConnection connects until onStop unbinds it or the service
     * disconnects. onStop unbinds only when this is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheOperations cacheHelper;
    /**
     * Background reconciliation, started on each cache bind and cancelled in onStop, so its
     * onPostExecute does not touch the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
	    return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio200521_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean launchFlag = true;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A pending ringtone request that must survive a dialog or the system settings screen. The
     * type is the context menu group code, 1 for ringtone, 2 for notification and 3 for alarm, and
     * it also serves as the permission request code. -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single reused toast, so showToast changes the text of a toast still on screen instead of
     * queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme replaces this unless the theme attribute resolves to 0.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off. applyToolbarTheme
     * derives it from the theme's secondary text colour.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once audioConnection has connected. serviceBinding is true from
     * bindService until onStop unbinds. onStart binds only when both are false, which keeps
     * repeated starts to one bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Phase of the blinking current time label. Each BlinkTimer tick applies it and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on that thread
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 when no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first finds both service and playlist handles it once and
     * resets it to -1, even when refreshList decides not to play it.
     */
    private int autoPlayTrack = -1;
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved with the instance state. Several checks compare it with the no_track placeholder
     * string.
     */
    private String statusText;

    /**
     * Binding result for AudioService. On connect it shares playlists with the service and runs
     * any pending autoplay; a disconnect only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The get() result can be null, and the
            // checks below test for that before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused player sends no position updates, so the time label starts blinking to show
            // the pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // Three cases. A service with an empty playlist, or none, takes this one. A service
            // already on the same playlist (isSameAs) has its instance adopted here, so the list
            // shows the service's cursor and state. A service on some other playlist is left
            // alone. Resume data is cleared in the first two cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Inside this block both playlist and service exist, so pending autoplay can run;
                // when the playlist is still missing, the flags wait for refreshList. An explicit
                // track wins over the request for track 0, and both flags are cleared so the track
                // plays once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                }
                else {
                    if (autoPlayRequested) {
                        playTrackAt(0);
                        autoPlayRequested = false;
                    }
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays set, so onStart will not bind a second time while this
            // connection is still registered.
            serviceBound = false;
        }
    };

    /**
     * Binding result for AudioCacheService. selectFile and mergeAndDelete are called before
     * CacheSyncTask starts, so the sync runs against the cache state they leave.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio200521_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio200521.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes onStop skip the unbind for this connection.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The current phase decides whether the label is shown or hidden, and the phase
                // then flips, so successive ticks alternate between visible and invisible.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // onStop nulls seekBar, so a tick still queued after the stop returns here and the
            // polling ends.
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has no position, and the label then reads 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // The loop reschedules itself only while playing, so a pause or a stop ends it.
            // updatePlaybackUi starts it again on the next play.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

	/**
	 * Negative indexes are ignored. Any other index goes to playTrackAt, which looks up the row
	 * through the adapter.
	 */
	@Override
	public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added with the action as group id and the row index as item id, and
        // onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(index);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio. isCellularDevice also reports true when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && isCellularDevice()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio200521_activity_title);

        // The transport controls live in a ViewStub inflated with the music_controls layout. If
        // inflation yields nothing, the stub is hidden and the lookups below find no buttons.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the id it has in its layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must provide R.id.recycler. setHasFixedSize tells the view that adapter changes do not
        // resize the view itself.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog text, refresh flags and status line that onSaveInstanceState saved.
        // A restored pendingItem means a track info lookup was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown at once, before the service connects and
            // updatePlaybackUi can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An "AutoPlayTrack" extra that is -1 or absent means no track starts automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayRequested = false;

        // When the manager is not already busy, the playlist is either requested from it
        // (expandable) or built in place from the resource arrays and shown at once. When the
        // manager is busy, the flags are recomputed only on a fresh start, and the spinner is
        // shown while an expansion runs, so a later PLAYLIST_EXPANDED or ERROR broadcast can
        // collapse it.
        if (!Audio200521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio200521_track_types, R.array.Audio200521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being fetched, the max age is 0 instead of the
                // usual 24 hours.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            }
            else {
                // The in-place playlist gets the name "Audio200521/playlist_0", this class name as
                // id and the stored shuffle and repeat modes. These are the same name and id that
                // expandPlaylist gives the playlist it hands to the manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio200521/playlist_0";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio200521_track_files,
                        R.array.Audio200521_track_titles, R.array.Audio200521_track_descriptions,
                        R.array.Audio200521_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio200521_track_types, R.array.Audio200521_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio200521_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may recolour later
        // with the swatch's foreground.
        applyToolbarTheme(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();

        // The first fully visible row is stored on every pause, so restoreListScroll can return to
        // it the next time the playlist is shown.
        saveListState();

		configChanging = false;
	}

	@Override
	public void onResume() {
        super.onResume();
	}

	@Override
	protected void onRestart() {
        // Only expandable playlists react to a restart. An EXPANDED status makes the manager
        // expand again, a SAVED status reloads the file if it is older than a day, and any other
        // status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio200521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            }
        }
	}

	@Override
	public void onStart() {
        super.onStart();

        // Read on each start so that a changed stream preference is picked up.
        streamType = PodcastPreferences.getStreamType(this);

        // Both services are bound together, and only when no audio bind is active or pending; the
        // flags keep repeated starts from stacking binds. The audio bind carries the START action
        // and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service_intent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.START", null, this, AudioService.class);
            service_intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
            bindService(service_intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach them. A null field means not registered; onStop unregisters and
        // nulls each one, so every start registers afresh.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        // Redraws the controls from the current audioService. After a restart, this is still the
        // instance kept from the previous bind.
        updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio200521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task keeps its onPostExecute from redrawing the list after the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or whose service disconnected, is released too. Both flags are
        // reset so that the next onStart binds again. The audioService reference itself is kept
        // until onDestroy.
        if (serviceBinding) {
            this.unbindService(this.audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            this.unbindService(this.cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and updatePlaybackUi look them up
        // again, and it stops a queued progress tick.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and progressWhenReady cleared. With the manager receiver
        // unregistered above, a running expansion's result is not received while stopped, so
        // onRestart reads the manager's status instead.
        collapseRefreshAction();
	}

	@Override
	public void onDestroy() {
        // Before the activity goes away, a running lookup is cancelled and the pending item
        // dropped. The audio service reference is cleared here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        // The blink timer's ticks hold this activity, so they end with it.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int scrollY;
        // pendingItem is written only while a lookup is running, so a restored null means none
        // was. The scroll offset is taken from the live dialog only while it is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no colour was given. The foreground is passed on to
        // applyToolbarTheme, where -1 means the theme's colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
	}

	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent service_intent;

        int id = view.getId();
        // Play hands this activity's playlist to the service, clears resume data and asks the
        // service to play the playlist's current index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                service_intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", index);
                service_intent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                startService(service_intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                service_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                service_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service_intent);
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
            // Same split as for previous: the service advances when it holds this playlist, and
            // otherwise only the local cursor moves, with MANUAL as the reason.
            if (isPlayingPlaylist()) {
                service_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service_intent);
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
            // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF. A toast announces each change.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
	}

    /**
     * Share is forced into the toolbar as an action. The refresh entry is kept only when
     * needRefreshAction is set, and a spinner asked for before the menu existed is shown now. The
     * final call goes to a three-argument overload of the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem mi;
        if (shareActionEnabled) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the item was handled here. The shuffle entries, an unhandled id, and
        // a repeat entry when there is no playlist leave it false, so the base class also sees the
        // item.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            }
            // Share text prefers what the service reports as now playing, skipping the no_track
            // placeholder, then appends the current item's uri when it is shareable. Without a
            // prepared service, the local current item is formatted instead. An empty result falls
            // back to the accent colour name.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = formatTrackText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ColorUtils.getAccentName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                result = false;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked. An
        // unexpected repeat mode marks the off entry.
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mode = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem mode;
                switch (repeatMode) {
                    case OFF: {
                        mode = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    default: {
                        mode = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateItemContextMenu, and the group id selects
        // the action. An id of -1 is not a row entry and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 set the row as ringtone, notification sound or alarm sound. Without
            // permission to write system settings, the user is first sent to grant it; with it,
            // the storage permission is checked next. Both paths store the request in the pending
            // fields.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    // Row sharing formats the item with formatTrackText. A missing playlist or
                    // item shows a toast instead of a share chooser.
                    String status = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            status = formatTrackText(playlistItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, ColorUtils.getAccentName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            }
            case 6: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // The item is parked in pendingItem and progress dialog 3 is opened;
                        // onPrepareDialog picks up the item and starts the lookup.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Download then play, only for downloadable items that are not live streams.
                    // The play intent carries the row, the playlist id, the manager's action
                    // prefix, the title and a pending load intent for the saved playlist file. It
                    // is wrapped in a PendingIntent that is handed over with the download request.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system keeps it apart from earlier ones with an equal intent instead of
                        // reusing them.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.sellarex.KicauBurungKolibri.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio200521_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio200521_PlaylistManager.createLoadIntent(this, "Audio200521_playlist.json");
                        playIntent.putExtra("com.sellarex.KicauBurungKolibri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the request goes
                            // out as a DOWNLOAD intent carrying the uri, the autoplay flag and the
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithAutoplay(playlistItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", playlistItem.uri);
                                download.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", true);
                                download.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // A plain download, again only for downloadable items that are not live
                        // streams, made directly or by intent as above.
                        if (playlistItem.isDownloadable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(playlistItem.uri);
                                }
                                else {
                                    Intent download = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", playlistItem.uri);
                                    download.putExtra("com.sellarex.KicauBurungKolibri.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound service; without it the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the row is the service's current track on this
                // same playlist. Resume data is cleared first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Restart from the beginning. The current track is sought to 0 and its stored
                // progress cleared. Another row only has its stored progress cleared, which needs
                // the cache service. The list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(index), 0);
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
            }
            case 19: {
                if (playlist != null) {
                    // Deletes the row's cached file, either directly or through a DELETE intent.
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        }
                        else {
                            Intent delete = new Intent("com.sellarex.KicauBurungKolibri.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.sellarex.KicauBurungKolibri.extra.FROM_URI", playlistItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above returns true, even when its conditions made it do nothing.
        return true;
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. With a title, any album,
     * artist and year follow in brackets, separated by commas, and then a shareable uri after a
     * space. For example, title T, album A, no artist and year 2000 give "T (A, 2000)". With no
     * title, the uri alone is used, or an empty string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
            else {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += item.album;
                        if (hasArtist) {
                            text += ", " + item.artist;
                        }
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        text += item.artist;
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        text += item.year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen that requestWriteSettings opens. If
        // the permission is now granted and a request is pending, the flow continues to the
        // storage permission check; otherwise the pending request is dropped. The base class sees
        // every result.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown. The title falls back to track_has_no_title.
        // Artist, album, year, stream status and description each have their heading, divider and
        // text hidden when the value is empty.
        if (id == 2) {
            // Only a dialog that is meant to be showing and has been inflated is filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(R.string.track_has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog has laid out the
                        // new text, and the restored offset then lands on the same place.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem: live streams use StreamMetadataTask,
            // assets use AssetInfoTask and other tracks use RemoteMetadataTask. With no pending
            // item, the progress dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String address = item.uri;
                    if (differsFromLastFailedStream(address)) {
                        pendingItem = item;
                        // A live stream whose address equals lastFailedStreamUrl skips the fetch and
                        // is shown with empty metadata. Any other address starts a
                        // StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.ResultListener() {
                            public void onResult(MediaData data) {
                                showTrackInfo(item, data);
                            }
                            public void onError(String message, int code) {
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{address});
                    } else {
                        showTrackInfo(item, MediaData.empty());
                    }
                } else {
                    pendingItem = item;
                    // showTrackInfo posts a runnable that clears the tags and opens dialog 2. The
                    // second runnable below is posted afterwards to the same handler, so it runs
                    // after that one: it fills artist, album and year and calls showDialog(2)
                    // again, which makes onPrepareDialog redraw them.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(item, null);
                            if (info != null) {
                                // The tags are shown once showTrackInfo has opened the dialog.
                                handler.post(new Runnable() {
                                    public void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String address = item.uri;
                            // Asset addresses are relative to the playlist's folder when it has
                            // one: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                address = folder + "/" + address;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(address)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info with an OK button, and both OK and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops a running lookup and removes
     * the dialog, so it is rebuilt the next time. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

	/**
	 * True only for a non-null address that differs from lastFailedStreamUrl; null gives false.
	 */
	private boolean differsFromLastFailedStream(String address) {
        if (address != null && !address.equals(lastFailedStreamUrl)) {
            return true;
        }

        return false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that checkPermissionThenSet passed to
        // requestPermissions, and each grant sets the pending track as the matching
        // RingtoneManager type. The pending fields are cleared afterwards for any code, granted or
        // not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. When the system suggests a
	 * rationale, a confirm dialog comes first and its OK button requests the permission; otherwise
	 * the permission is requested at once. The answer arrives in onRequestPermissionsResult. If
	 * the permission is already held, the ringtone is set now and the request cleared.
	 */
	private void checkPermissionThenSet(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The pending type is read when the button is pressed and
                                    // serves as the request code.
                                    ActivityCompat.requestPermissions(Audio200521.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            // Maps the menu group code to the RingtoneManager type; any other code sets nothing.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that lets this package modify system settings. The
     * result comes back to onActivityResult as request code 50. Cancelling or declining drops the
     * pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sellarex.KicauBurungKolibri"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        // The view is looked up lazily, and again after onStop or playTrackAt clears it. If the
        // layout lacks it, only statusText changes.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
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

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The full controls appear only when the service is on this playlist. A prepared
            // player gives the bar its duration as maximum and its position, sets the total time
            // and starts the one-second poller if playing. It sets the title only if none is shown
            // yet or it is the no_track placeholder. An unprepared player just resets the bar to
            // 0.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only drags by the user seek, and only
                // when the service holds this playlist; while the service is bound, the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle state: a disabled bar, the play button, 0:00 for both times, the
                // no_track title, no blinking, and a list redraw.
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
     * Receives the service's broadcasts and updates the controls, but only while the service plays
     * this playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.sellarex.KicauBurungKolibri.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws for
                // any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // and the bar and time reset to zero.
                    case Preparing: {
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
                    }
                    // A pause starts the time label blinking; Preparing, Playing and Stopped all
                    // stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sellarex.KicauBurungKolibri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sellarex.KicauBurungKolibri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.sellarex.KicauBurungKolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. New text that arrives while the
                // service is stopped and a real title is shown becomes blank instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.sellarex.KicauBurungKolibri.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // alone.
                String errorText = intent.getStringExtra("com.sellarex.KicauBurungKolibri.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sellarex.KicauBurungKolibri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reads the stored repeat mode, which is OFF when never stored. A stored value that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * The stored preference decides whenever a preferences object exists. The playlist's mode,
     * then the service's, then OFF are used only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode under "PLAYLIST_MODE", which is SEQUENTIAL when never stored;
     * a value that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =  Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the stored preference decides, and the playlist, the service
     * and then SEQUENTIAL serve only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own getPreferences file, which holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.sellarex.KicauBurungKolibri.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, stores it, and shows the
     * toast text if there is any. When switching to shuffle, the service's playlist is reshuffled
     * only if it does not already share its order with the local one just shuffled. commit writes
     * the preference before the method returns.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the indicator, then stores it.
     * Callers from the options menu pass null text and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers a dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means to take the active color from the toolbar theme; any other value is used directly.
     * If the theme attribute resolves to 0, the active color keeps its previous value, which
     * starts as 0xDFFFFFFF.
     */
    private void applyToolbarTheme(int foregroundColor) {
        int selectedTheme;
        if (foregroundColor == -1) {
            selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, selectedTheme));
            }
        }
        else {
            activeColor = foregroundColor;
        }
        // The inactive colour starts equal to the active one. When the toolbar theme resolves, the
        // theme's secondary text colour, computed with activeColor passed in, replaces it.
        inactiveColor = activeColor;
        selectedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (selectedTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, selectedTheme), activeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator later colour them by mode.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, and SHUFFLE keeps the current icon
     * in the active colour. Nothing happens when the layout lacks the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = -1;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon. OFF
     * ends in the inactive colour and the other two in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = -1;
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing is passed in and the service holds this playlist;
     * in every other case the play button shows. Buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingIsCurrent = false;
        if (playing) {
            playingIsCurrent = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingIsCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingIsCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a menu item yet, progressWhenReady records the request and onCreateOptionsMenu shows
     * the spinner later. With a menu item, the spinner is set now and the flag cleared.
     */
    private void expandRefreshAction() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Clears both the spinner and any request still waiting for the menu.
     */
    private void collapseRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Hands a reloaded playlist to the service and keeps the service's place in it. Callers assign
     * the playlist field before calling, so the hasSameContents check compares the service's list
     * with the new one. If the service has no playlist, the new one is handed over as is. If the
     * service holds a playlist that is not the same one (by isSameAs), this returns without touching
     * the service at all.
     */
    private void reconcileServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.hasSameContents(playlist)) {
                    // Carry the service's current track over to the reloaded playlist
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's cursor still points at the item it plays, that index number
                    // is reused for the new list. Otherwise the played item is searched for in the
                    // new list, first with indexOf and then with indexOfUri: a track with uri U
                    // found at position 5 sets the cursor to 5. An index of -1 leaves the cursor
                    // as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a playlist, the new one takes over the
                // service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // In every case that reaches this line, the service ends up on the new playlist with
            // its resume position cleared.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist with the stored modes, reconcile the service and refresh the list. LOADED
     * also saves the playlist and redraws the controls, while EXPANDED collapses the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service with the old playlist. It stays true when the service has no playlist,
                // and becomes false when the service is null or on a different playlist.
                boolean wasPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio200521_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Updating playlist and audio service
                    reconcileServicePlaylist(playlist);

                    // Update the display
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once, with the stored modes applied.
                    savePlaylist();
                    // A service that was on the old playlist is switched to the new instance.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio200521_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Updating playlist and audio service
                    reconcileServicePlaylist(playlist);

                    // Update the display
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner collapses even when the manager supplied no playlist.
                collapseRefreshAction();
            }
            else if ("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts the manager, with "Audio200521_playlist.json" as the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.action.SAVE", null,
                Audio200521.this, Audio200521_PlaylistManager.class);
        saveIntent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", "Audio200521_playlist.json");
        Audio200521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a device without the
     * service counts as cellular.
     */
    private boolean isCellularDevice() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * True only when external storage is mounted for reading and writing; MEDIA_MOUNTED_READ_ONLY
     * and every other state give false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            result = true;
        }

        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(stringId);
    }

    /**
     * Sets a playlist item as ringtone, notification sound or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. It refuses with a toast
     * when storage is not mounted, the index or item is invalid, the item is a live stream, or a
     * ringtone is asked for on a device without a phone radio.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent service_intent = new Intent(this, SetRingtoneService.class);
                        service_intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_ITEM", item);
                        service_intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service_intent.putExtra("com.sellarex.KicauBurungKolibri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service_intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is made visible after stopping, so a blink cannot leave it hidden. Nothing happens
     * before the label has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist isSameAs this one.
     * The controls use it to choose between driving the service and moving the local cursor.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = (playlist.isSameAs(audioService.getPlaylist()));
            }
        }

        return result;
    }

    /**
     * A cache entry counts only if the cache service is bound, the file name is non-empty and the
     * path the service gives for it exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Moves the local cursor even when nothing can play. With a service and an adapter item, the
     * service gets this playlist and a PLAY intent for the index. If the service is not bound yet,
     * the same intent is used to bind, and the UI update waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playlistItem = adapter != null ? adapter.getItem(index) : null;
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sellarex.KicauBurungKolibri.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * Before the intent starts, a playlist built with the same name, id and stored modes as
     * onCreate's becomes the manager's current playlist. The refresh spinner shows until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent service_intent = new Intent("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio200521_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio200521/playlist_0";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio200521_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio200521_track_files);
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio200521_track_titles);
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio200521_track_descriptions);
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio200521_track_types);
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", "Audio200521_playlist.json");
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service_intent);

        expandRefreshAction();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player's state,
     * in the background. It returns true when any entry changed, and onPostExecute then redraws
     * the list. A cancel from onStop is checked between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio200521 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean audioCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, stale flags are fixed, queued items are downloaded
                // when auto download is on, and a PLAYING or STREAMING entry that is not the
                // service's current track is reset to STOPPED.
                if (activity.audioService != null) {
                    String uri;
                    boolean isMatchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // item here counts as the current track.
                    AudioItem nowPlaying = isMatchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentTrack;
                    boolean playingOrPaused;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        uri = playlistItem.uri;
                        isCurrentTrack = playlistItem.isSameAs(nowPlaying);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            // A cached entry keeps its flag only while caching is on and its file
                            // exists.
                            if (item.cached) {
                                if (!(audioCacheEnabled && activity.isCachedFilePresent(item.fileName))) {
                                    // No cache file -- update the cached file flag
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag becomes cached if its file
                                // exists and caching is on, and falls back to NONE otherwise.
                                if (audioCacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    // Upgrade to cached file
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable()) {
                                    if (!playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isMatchingPlaylist || !isCurrentTrack) {
                                    // Inconsistent state -- reset it
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // update state if playing current track
                        if (isMatchingPlaylist && isCurrentTrack) {
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service, even for an item that had no entry yet; a stopped
                            // service writes nothing.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                            playingOrPaused = false;
                            if (activity.audioService.isPlaying()) {
                                playingOrPaused = true;
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                playingOrPaused = true;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (playingOrPaused) {
                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flags and DOWNLOADED entries are
                    // reconciled, the same way as above. The loop skips entries that need no
                    // change, so result is set only for changed ones.
                    String uri;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        uri = playlistItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            if (item.cached) {
                                if (audioCacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }
                                // No cache file -- update the cached file flag
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (audioCacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                    // Upgrade to cached file
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel or when no entry changed.
            Boolean listChanged = (Boolean)result;

            if (!isCancelled()) {
                if (listChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Installs the playlist into the adapter, creating the adapter on first use with this activity
     * as both listeners, and scrolls to the saved row. Pending autoplay then runs if a service is
     * bound: it starts only when the service is stopped, or paused on another playlist.
     * autoPlayTrack is reset even when the track did not play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio200521);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayRequested) {
                    boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // With no autoplay pending, nothing below applies.
                    return;
                }
                autoPlayRequested = false;
            }
        }
    }

    private void restoreListScroll() {
        // Reads the row that saveListState saved from the activity's own preferences, and starts
        // at row 0 when none was saved.
        SharedPreferences cfg = getPreferences(MODE_PRIVATE);
        if (cfg != null) {
            int listIndex = cfg.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null){
            // No fully visible row is stored as 0. The player state and current track are
            // stored alongside the scroll position whenever a playlist exists.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences cfg = getPreferences(MODE_PRIVATE);
            if (cfg != null) {
                SharedPreferences.Editor editor = cfg.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit. The answer comes
     * back through the broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent service_intent = new Intent("com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.action.LOAD", null,
                Audio200521.this, Audio200521_PlaylistManager.class);
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME", "Audio200521_playlist.json");
        // The max age is in milliseconds.
        service_intent.putExtra("com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service_intent);
    }

    /**
     * Closes the progress dialog and opens the track info dialog for an item. The task and pending
     * item are cleared first, so a later cancel of the progress dialog has nothing to stop. The
     * work is posted to the handler, so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final MediaData info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Stream metadata, when present and not the value MediaData.empty() returns,
                    // extends the title with the stream title after a blank line. It also builds
                    // the status block, one item per line: online when status is non-zero, then
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    // Otherwise the title alone is used and the status block is empty.
                    if (info != null && info != MediaData.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared; an asset or remote track's tags are
                    // filled in after this by its lookup's callback.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedStream(item.uri);
                }
            });
        }
    }
}
