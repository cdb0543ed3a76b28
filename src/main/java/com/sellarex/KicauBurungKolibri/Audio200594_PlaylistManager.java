/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent picks the work by intent action:
 * loading and saving go through a Playlist.PlaylistLoader held in playlistStore, and expansion
 * goes through a Playlist.PlaylistExpander held in expander. onStartCommand and onDestroy run on
 * the main thread and reach the running work through those two fields. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so other components can
 * query progress through the static readStatus helpers. The static currentPlaylist is set by a
 * successful load or expansion, or by setCurrentPlaylist, and is the input to expand and save
 * requests.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio200594_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every broadcast method sends through it, so none may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it on each load or save while the main thread
     * reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request; once set, later load and expand requests handled
     * by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS so
     * receivers learn why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * ACTION_PREFIX is built from this value, so every action and broadcast name starts with it.
     */
    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager.";
    }

    // Static reference to the Playlist that is currently in use.
    private static Playlist currentPlaylist;

    public Audio200594_PlaylistManager() {
        super("Audio200594_PlaylistManager");
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when there are no preferences or no
     * STATUS key. A stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is persisted, so this reflects the last step recorded even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMillisecs >
     * 0; an intent without this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio200594_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled when the service dies. While status is
        // SAVING the loader is left alone, so a running save is not cut short.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that has started or is running is cancelled; a finished one keeps its
        // result.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag cancellation while onHandleIntent is busy on the
        // worker thread. The cancel intent is still passed to super, which queues it, and
        // onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns null unless the file was fresh; loadPlaylist has already set
                    // NOT_FOUND, STALE or ERROR_LOADING. If the loader was cancelled or failed
                    // without an exception, the status is still LOADING.
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation can come from the flag, the loader or an expander left from an
                    // earlier expand in this instance. If none applies, a null result is broadcast
                    // as NOT_LOADED carrying the status loadPlaylist recorded.
                    if (!cancelled
                            && (playlistStore == null || !playlistStore.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(fileName, loadedPlaylist);
                        } else {
                            broadcastNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so the whole expansion works on one playlist even if the
                // static reference is replaced meanwhile. A load or setCurrentPlaylist must come
                // first, or the request ends as ERROR_EXPANDING.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = basePlaylist.id;
                    // The caller must supply all four resource ids: with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null file name with the flag set still asks
                    // for a save. savePlaylist then rejects it, and an ERROR_SAVING broadcast
                    // follows the EXPANDED one.
                    boolean saveAfterExpanding = ! "".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Cancelled before any work began: reported with the base playlist id, and the
                    // return skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null){
                            // Stored in the field before building so a cancel from the main thread
                            // can reach it; it is given the base playlist's description and
                            // defaults.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] expandedFiles = res.getStringArray(expandedFilesResId);
                                String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                                String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                                String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.defaultDescription = basePlaylist.defaultDescription;
                                expander.defaultTitle = basePlaylist.defaultTitle;
                                expander.defaultTrackType = basePlaylist.defaultTrackType;
                                expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist before broadcastExpanded
                        // makes it the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Now broadcast the message that the playlist has been expanded...
                        broadcastExpanded(expandedPlaylist);
                        // The save runs on this same thread after the broadcast, so the status
                        // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The field serves this instance's broadcasts; the persisted copy serves the static readStatus
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step runs.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
     */
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise
     * playlistStore is replaced by a loader wrapping the playlist, so a cancel request now targets
     * the save; an IOException from save becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * currentPlaylist is replaced before the broadcast, so a receiver calling getCurrentPlaylist
     * gets the expanded playlist; the intent carries only its id.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included so receivers can tell which operation failed and how; the
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static, so it is shared by every instance; it lets other code supply the playlist for a
     * later expand or save without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * As with expansion, the static reference is updated just before the broadcast so receivers
     * read the new playlist.
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist; // Updates the static reference to be the newly loaded Playlist...
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Creates a fresh loader in playlistStore so cancel requests reach this load. The time is
     * taken before load, so the time spent loading does not count toward the age. Example: maxAge
     * 86400000 and a file timestamp two days old gives age 172800000 > maxAge, so the status is
     * STALE and null is returned. A timestamp in the future (age < 0) is also stale, and maxAge 0
     * accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the LOADED broadcast is sent
                        // by the caller.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static fields initialise in textual order, so every constant below is built after this
     * prefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use their own prefix, which differs from the action prefix; senders must use these
     * constants rather than build the keys.
     */
    public static final String EXTRA_FILES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS";
    /**
     * readStatus and setStatus share this preference file and the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.sellarex.KicauBurungKolibri.Audio200594.PlaylistManager";
    private static final String STATUS = "STATUS";
}
