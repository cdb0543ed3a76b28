/*
 * Plays one Playlist through a single MediaPlayer. onStartCommand dispatches the player actions.
 * startTrack releases the old player, picks the data source (asset, cached file or address),
 * broadcasts the track change and prepares asynchronously, and onPrepared then starts playback.
 * setState is the one place that mirrors the state into the playlist, turns foreground mode on or
 * off and broadcasts the state. Playlists come from bound screens through setPlaylist or from the
 * managers' static hooks, which post to the main thread. A PLAY that names another playlist waits
 * in pendingPlay until its manager reports that playlist loaded.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist. The screens bind to it (action audio.action.START), hand it their
 * playlist with setPlaylist and send it the player actions as start intents; it reports every
 * change through local broadcasts in category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState copies the current value into playlist.playerState.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.sellarex.KicauBurungKolibri.";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * The request carries this prefix; "broadcast.PLAYLIST_LOADED" is added to it to build the
     * filter for the manager's loaded broadcast.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The key under which a manager's loaded broadcast carries the playlist id.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * onCreate creates this channel on Android O and later, before any startForeground uses it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks; null while none runs. */
    private static volatile AudioService runningService;

    /** Where the next track starts (ms), once, when a resume is requested. */
    int resumePosition;
    /**
     * Used once: the first onPrepared after it is set clears it.
     */
    private boolean resumeRequested;
    private Playlist playlist;
    /**
     * Used only while no playlist is held; once there is a playlist, the playlist's own mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer, so position, duration and seek
     * calls never reach an unprepared player.
     */
    private boolean prepared;
    /**
     * False for a remote track played from its cached file, because its data source is then a path
     * rather than its uri.
     */
    private volatile boolean streaming;
    /** The asset path, file path or URL the player was given; "" with no track. */
    private String dataSource = "";
    private volatile AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A PLAY sent after a download, waiting for its playlist manager to load that playlist. */
    private Intent pendingPlay;
    /**
     * Set by takePlaylist when a playlist with the awaited id arrives; the loaded broadcast
     * receiver then installs it.
     */
    private Playlist pendingPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;

    /** A playlist manager loaded a playlist: the running service takes it up if it is the one it plays. */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** A playlist manager expanded a playlist: the same as a load for the running service. */
    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /** The managers call the hooks from their worker threads; the service takes the playlist on the main thread. */
    private static void offerPlaylist(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            // The handler runs on the main looper, so takePlaylist never runs at the same time as
            // the player callbacks or onStartCommand.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // From here on the static hooks can pass playlists to this instance.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming playlist "b" while "a" is held waits for "b" to load; one with no id,
            // or with the held playlist's id, plays right away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(intent);
            } else {
                // A missing index gives -1, which play() treats as "the current track".
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The playlist moves first and startTrack then restarts playback from the start of
                // whatever track is now current.
                playlist.previous();
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack();
            }
        }
        // After the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the hooks offer no more playlists to a service that is going away.
        runningService = null;
        releasePlayer();
        // Also unregisters the receiver of a pending PLAY.
        clearPendingPlay();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays a track of the playlist. An index that is no track plays the playlist's current track,
     * or else its first in play order. The paused track itself resumes where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index 7 in a five-track playlist whose current index is 2 plays track 2;
        // with no valid current index either, advance picks one.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // The same source while Preparing or Playing leaves playback alone, and while Paused it
        // resumes; only a different source or a stopped player reaches startTrack.
        if (item != null && state != PlaybackState.Stopped && dataSource.equals(getDataSource(item))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    /** Starts the playlist's current track from its beginning; with no current track, stops. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Releasing first keeps a single player alive and resets prepared and dataSource before
        // they are set again below.
        releasePlayer();
        currentItem = item;
        dataSource = getDataSource(item);
        // A remote track is streaming only when it plays from its uri; if it plays from its cached
        // file, it is not.
        streaming = !item.isAsset() && dataSource.equals(item.uri);
        // An empty or null title shows the uri instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, which needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // These go out before the source is set, so a failing source still sends TRACK_CHANGED,
        // followed by an ERROR.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(dataSource);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player takes its own reference to the descriptor during setDataSource, so
                // closing it right after the call is allowed.
                descriptor.close();
            } else {
                player.setDataSource(dataSource);
            }
            // Preparing is broadcast before prepareAsync; onPrepared arrives later on the looper
            // and moves the state to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source is reported as an error
            // and stops playback.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Asset tracks are read from the playlist's folder in the assets; a downloaded track from its
     * file in the cache; any other track from its address.
     */
    private String getDataSource(AudioItem item) {
        if (item.isAsset()) {
            // Assets are found relative to the playlist's folder, so the playlist must be set when
            // an asset track is chosen.
            return item.getAssetPath(playlist.folder);
        }
        String cachedPath = item.getCachedPath();
        return cachedPath != null ? cachedPath : item.uri;
    }

    private void pause() {
        // Pausing acts only while Playing; a PAUSE during Preparing is ignored, and the track
        // still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // An empty source never matches a track's source, so after a release, play() always starts
        // the track again.
        dataSource = "";
    }

    /** A track that cannot be played is reported and playback stops. */
    private void fail(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (resumeRequested) {
            resumeRequested = false;
            // The seek is issued before start, and onSeekComplete then broadcasts the resumed
            // position.
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on by the repeat mode in the playlist's play order; after the last track with repeat off, stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }
        // TRACK_ENDED lets the playlist apply its repeat and shuffle rules; when no track is
        // current afterwards, startTrack stops playback.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // getCurrentPosition gives -1 if the player is no longer prepared.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    /** Broadcasts the new state; the service stays in the foreground with a notification while it plays. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // The notification is rebuilt each time playing starts, so it shows the current
            // nowPlayingText.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else {
            // Any state other than Playing removes the notification and leaves the foreground.
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Receivers only match if their IntentFilter also lists CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A PLAY sent after a download names the playlist of its track. When that is not the playlist
     * held, the manager is asked to load it, and the track plays once the manager has loaded it.
     */
    private void playWhenLoaded(final Intent intent) {
        // Only one PLAY can wait at a time; a newer one replaces the older one and its receiver.
        clearPendingPlay();
        pendingPlay = intent;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                String id = loaded.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                // Loads of other playlists, or loads that arrive before takePlaylist has kept the
                // awaited playlist, are ignored, and the receiver stays registered.
                if (pendingPlaylist != null && id != null && id.equals(pendingPlaylist.id)) {
                    setPlaylist(pendingPlaylist);
                    // The index is read before clearPendingPlay, which sets pendingPlay to null.
                    int index = pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    clearPendingPlay();
                    play(index);
                }
            }
        };
        // For a prefix "p.PlaylistManager.", the action becomes
        // "p.PlaylistManager.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null) {
                // Without a load intent, the PLAY waits for a load that something else starts.
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the pending PLAY entirely.
            clearPendingPlay();
        }
    }

    private void clearPendingPlay() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        pendingPlay = null;
        pendingPlaylist = null;
    }

    /**
     * A new instance of the playlist held replaces it, keeping the track that plays current; a
     * playlist a pending PLAY waits for is kept for it. The expand hook hands over the base
     * playlist before its tracks are added: one with no tracks is not taken up.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // The playlist already held, and one with no tracks, are ignored.
        if (newPlaylist == playlist || newPlaylist.size() == 0) {
            return;
        }
        if (newPlaylist.isSameAs(playlist)) {
            AudioItem item = currentItem;
            if (item != null) {
                // The track is looked up as the same item first, then by address alone. If neither
                // is found, the new playlist keeps its own current index.
                int index = newPlaylist.indexOf(item);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(item.uri);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new instance takes over the running state, since setState will not run again
            // until the next change.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        } else if (pendingPlay != null && newPlaylist.id != null
                && newPlaylist.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            // The playlist is only kept here; the loaded broadcast's receiver installs it and
            // plays the track.
            pendingPlaylist = newPlaylist;
        }
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    int getCurrentPosition() {
        // -1 means no track is prepared; the same holds for getDuration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek before onPrepared is dropped, not queued.
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded in the player: it plays or is paused. */
    boolean isPrepared() {
        return prepared && player != null;
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track the player was last given, which may differ from the playlist's current index. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** The playlist's mode is the one its play order follows. */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Also kept on the service so the mode is still reported while no playlist is held.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
