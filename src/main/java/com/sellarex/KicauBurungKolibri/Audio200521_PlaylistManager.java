/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Callers send ACTION_* intents
 * (createLoadIntent builds the load one), onHandleIntent dispatches on the action, loadPlaylist
 * and savePlaylist wrap Playlist.PlaylistLoader, and expansion builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. Every status change goes both to a field and to
 * SharedPreferences, so the static readStatus helpers can report progress without a service
 * instance. ACTION_CANCEL is acted on as soon as it arrives, in onStartCommand, by flagging the
 * live loader and expander.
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

/** Loads, expands, and saves playlists in a background thread. */
public class Audio200521_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; the IntentService may be destroyed between
     * requests, and the playlist stays available for the next expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile.
     * Nothing here resets it, so once it is set, later requests handled by the same instance also
     * take the cancelled paths.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read when filling EXTRA_STATUS in the failure broadcasts
     * and in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save so that onStartCommand and onDestroy, running on the main
     * thread, can reach the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio200521_PlaylistManager() {
        super(Audio200521_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio200521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // saved playlist of any age. Without the extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
     * error. On a load failure without an exception, the status is not changed here and stays
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is taken before load(), so a slow read does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, which is over the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if(maxAge > 0l && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can query progress. The
     * stored value is always an enum name written by putStatus, which lets valueOf parse it; with
     * no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager.";
    }

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String PLAYLIST_MANAGER_STATE = "com.sellarex.KicauBurungKolibri.Audio200521.PlaylistManager";
    public static final String STATUS = "STATUS";
    /**
     * 86,400,000 ms. The product fits in an int before it is widened to long.
     */
    public static final long A_DAY_MILLISECS = 24*60*60*1000;

    /** Sets the given playlist as the the one to use when next expanding */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next ACTION_EXPAND or ACTION_SAVE will use.
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every broadcast method
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }



    /** Handles ACTION_CANCEL right away, before the queued intents are processed */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // cancellation works by setting volatile state that the running loader, expander and
        // request code check.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still running. The cancel
                // intent is still passed to super below and reaches onHandleIntent, where it does
                // nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a write that has already begun is allowed to
        // finish while the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String playlistId = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist from file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, saved playlists older than a day are rejected as
                // stale.
                long maxTimeSinceLastSave = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, A_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxTimeSinceLastSave);
                    // Cancellation is checked first, so a playlist that finished loading just as
                    // ACTION_CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that react by calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason as the status name, for example STALE or NOT_FOUND,
                        // so receivers can tell an old file from a missing one.
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failureIntent);
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expand the current playlist using arrays from resources
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                Playlist expanded = null;
                // With no current playlist (nothing loaded or set), the expand fails at once with
                // ERROR_EXPANDING and an error broadcast that has no filename or id.
                if (current != null) {
                    playlistId = current.id;
                    Resources resources = null;
                    // The ids default to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, so callers must pass all four array ids.
                    int titlesArrayIdent = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descArrayIdent = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayIdent = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesArrayIdent = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so the save runs and savePlaylist
                    // reports ERROR_SAVING after the EXPANDED broadcast has already gone out.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null
                          && (resources = getResources()) != null) {

                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if(expander != null) {
                            // Expand playlist using arrays from local resources
                            String[] files = resources.getStringArray(filesArrayIdent);
                            String[] titles = resources.getStringArray(titlesArrayIdent);
                            String[] descriptions = resources.getStringArray(descArrayIdent);
                            String[] trackTypes = resources.getStringArray(typesArrayIdent);
                            // The expanded playlist inherits the current playlist's description
                            // and per-track defaults, which presumably fill in tracks that the
                            // arrays leave without a value.
                            expander.description = current.description;
                            expander.defaultDescription = current.defaultDescription;
                            expander.defaultTitle = current.defaultTitle;
                            expander.defaultTrackType = current.defaultTrackType;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The check comes after build(), so a cancel that arrives during expansion
                    // discards the result even if build() produced one.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before receivers get the broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the playlist that a later ACTION_SAVE or ACTION_EXPAND uses.
                            currentPlaylist = expanded;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        if(save) {
                            // Runs on the same worker thread, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING before the next queued
                            // intent is handled.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Each outcome ends in exactly one broadcast: SAVED on success, or ERROR for invalid input or
     * an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so that ACTION_CANCEL can reach the save. onDestroy leaves
            // it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then the status is persisted. Broadcasts read the field, and
     * the static helpers in other components read the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns the new status.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when they are non-null, so receivers must check
     * that these extras are present. EXTRA_STATUS is always set, from the last status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
