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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 * <p/>
 * Intent parameters for the service include:
 * <ul>
 * <li>the action: LOAD, EXPAND, SAVE or CANCEL.</li>
 * <li>for LOAD, the extra parameter FILENAME is required: this is the filename specifying where
 * to load the playlist from.</li>
 * <li>for LOAD, the extra parameter MAX_AGE_MILLISECS is optional: this is the maximum time we'll consider
 * a saved version of the playlist to be valid. If the saved version is older, it isn't loaded and we send
 * a local broadcast (PLAYLIST_NOT_LOADED). Passing in MAX_AGE_MILLISECS=0 means the saved version is
 * loaded whatever its age. The default is 1 day (86400000 milliseconds).</li>
 * <li>for EXPAND, the string-array resource IDs FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
 * TRACK_TYPES_RES_ID; if SAVE_AFTER_EXPANDING is set, the expanded playlist is saved to FILENAME.</li>
 * <li>for SAVE, the FILENAME to save the current playlist to.</li>
 * <li>for CANCEL, we require no extra parameters; the running work is cancelled and the service
 * calls stopSelf().</li>
 * </ul>
 * <p/>
 * This service sends local broadcasts with the following extra attributes in the Intent:
 * <ul>
 * <li>for PLAYLIST_LOADED, the filename and the playlist ID.</li>
 * <li>for PLAYLIST_NOT_LOADED, the status and the filename requested.</li>
 * <li>for PLAYLIST_EXPANDED, the playlist ID.</li>
 * <li>for PLAYLIST_SAVED, the filename.</li>
 * <li>for ERROR, the status, and the filename and playlist ID where known.</li>
 * </ul>
 * <p/>
 * The class also provides a helper method to construct the Intent which can be used in order to invoke
 * the service's loading.
 */
public class Audio200575_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance and can be read by callers on
	 * other threads without a lock; it is null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The status is also persisted here, so readStatus can report it from any ContextWrapper even
	 * when the service is not running.
	 */
	private static final String PREFS_NAME = "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";
	private static final String ACTION_BASE = "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.action.";
	private static final String BROADCAST_ACTION_BASE = "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.broadcast.";
	/**
	 * @see IntentService
	 */
	public Audio200575_PlaylistManager() {
		// IntentService uses this name for its single worker thread.
		super("Audio200575_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, so once a cancel arrives every later intent this instance handles is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in step with the persisted value by setStatus; broadcasts read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Playlist-loading intent actions
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/*
	 * Playlist-loading intent parameters
	 */
	public static final String EXTRA_STATUS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Playlist-loading event broadcast actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = Audio200575_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	/*
	 * Sent when the Expand action completes (this will happen in the background)
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";

	/*
	 * Playlist-loading event broadcast extras
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Helper method to create an intent that loads a playlist from a filename,
	 * whatever the age of its saved copy.
	 *
	 * @param context  Application context
	 * @param filename the playlist filename
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio200575_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off. It must be a long: getLongExtra would not read an int
		// extra and would fall back to the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Retrieve the playlist most recently loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the common prefix of this service's actions and broadcasts.
	 */
	public static String getPrefix() {
		return "com.sellarex.KicauBurungKolibri.Audio200575.PlaylistManager.";
	}

	/**
	 * Read the status last saved by the service in its preferences;
	 * UNKNOWN if none has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(Audio200575_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(Audio200575_PlaylistManager.PREFS_KEY_STATUS)) {
			// The stored text must match a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException. Renaming a constant makes previously saved preferences
			// unreadable.
			status = PlaylistStatus.valueOf(settings.getString(Audio200575_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Determine whether the service is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// This reads the persisted status, so it stays EXPANDING until another action writes a new
		// status.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the service is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean loading = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	/**
	 * Determine whether the service is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean saving = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	/**
	 * Set the currently-loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Load the given playlist and return it.
	 *
	 * @param filename        the location of the playlist file to load
	 * @param maxAgeMilliSecs If the playlist has been saved before, we allow the caller to specify
	 *                        the maximum age for a saved playlist to be valid. We check the age of the saved
	 *                        playlist, and load it only if it isn't older than the maximum age.
	 *                        If it is older, we no longer load it. Zero means no age check.
	 * @return the playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The age is measured from when the load starts, not from when it ends.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// we mightn't have a current playlist if reading it failed, or if reading it was cancelled
			if (!loader.isCancelled()) {
				if (!loader.hasFailed()) {
					// Example: saved at 1000 and now 5000 gives an age of 4000, which is STALE
					// when the maximum is 3000.
					long playlistAge = now - loader.timestamp;
					// A zero or negative maximum skips the age check entirely.
					if (maxAgeMilliSecs > 0) {
						if (playlistAge < 0 || playlistAge > maxAgeMilliSecs) {
							// the saved playlist is too old (or its time lies in the future), so it isn't loaded
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// if the maximum age was set to zero, then we just go ahead and load the list without
					// caring about the age.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// we would get this exception if trying to load a non-existent file
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported without it; broadcastError leaves out a null
		// filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// This must be set before the loader is replaced, so that onDestroy sees SAVING and does
		// not cancel a save part-way through.
		setStatus(PlaylistStatus.SAVING);
		/*
		 * Save the playlist to the filename specified.
		 */
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is set only after save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Save a status value to the saved set of service preferences,
	 * where it can be read back with readStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so setStatus must be called before broadcastError.
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast messages for statuses which indicate an error saving, loading, or expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance. onCreate runs before any intent is
		// delivered, so it is never null when used.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				/*
				 * Cancel the file loading but not the saving.
				 */
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. CANCEL intents also reach this method after
	 * onStartCommand has acted on them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*
				 * Read the filename and the maximum age
				 */
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 * The maximum age of a saved copy of the playlist; 24 hours by default.
				 */
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);	// 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist validPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// The service-wide flag, a cancelled loader and a cancelled expander all turn
					// the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (validPlaylist != null) {
							/*
							 * Broadcast the fact that we've got a Playlist
							 */
							if (validPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								Audio200575_PlaylistManager.setCurrentPlaylist(validPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, validPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING if the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/*
				 * Expand the current playlist
				 */
				Playlist playlistToExpand = Audio200575_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				// Expansion works only on the playlist already loaded; without one it reports
				// ERROR_EXPANDING with no id.
				if (playlistToExpand != null) {
					/*
					 * The id of the playlist we'll be expanding
					 */
					String playlistId = playlistToExpand.id;
					/*
					 * Get the array resource IDs, and the filename to save to, if it's supplied to us
					 */
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; in that case savePlaylist later reports
					// ERROR_SAVING.
					if (!"".equals(expandedFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander is stored in the field before any work starts, so
								// onStartCommand and onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									/*
									 * Copy the playlist's attributes to the expander, then expand the playlist.
									 */
									expander.description = playlistToExpand.description;
									expander.defaultDescription = playlistToExpand.defaultDescription;
									expander.defaultTitle = playlistToExpand.defaultTitle;
									expander.defaultTrackType = playlistToExpand.defaultTrackType;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							/*
							 * Broadcast that the current playlist is now the expanded one
							 */
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, as on
								// load.
								Audio200575_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							/*
							 * Save the expanded playlist to a file if we were told to.
							 */
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast and moves the status
								// on to SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						} else {
							/*
							 * Failure to expand
							 */
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio200575_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand
				 */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so a cancel takes effect while the
				// worker is still busy with an earlier intent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even when intents are still
				// queued; onDestroy then cancels again.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
