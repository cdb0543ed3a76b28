/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Loading reads a file through a
 * Playlist.PlaylistLoader and rejects it if too old. Expanding builds a new playlist from the
 * static current playlist plus four string-array resources, and can then save it. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can
 * query it through the static readers. Results go out as local broadcasts. A cancel request is
 * handled in onStartCommand on the main thread and acts on the volatile fields that the worker
 * thread checks.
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

public class Audio200563_PlaylistManager extends IntentService {

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored to shared preferences by updateStatus; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //Current status of the playlist operation
	/**
	 * Set only by onStartCommand for a cancel intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy may mark it cancelled from the
	 * main thread while the worker uses it, so it is volatile for visibility.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PLAYLIST_MANAGER_ACTION = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager."; //For distinguishing intents meant for us
	static final String SHARED_PREFERENCES_NAME = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager"; //Name of shared preferences
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;
	
	/**
	 * Android instantiates services through a no-argument constructor; the name given to super
	 * names the worker thread.
	 */
	public Audio200563_PlaylistManager() { //Dummy no-param constructor
		super("Audio200563_PlaylistManager");
	}

	@Override
	public void onCreate() { //Create a LocalBroadcastManager
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		
		final String action = intent.getAction();

		if(Audio200563_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) { //Load a playlist
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(Audio200563_PlaylistManager.EXTRA_FILENAME);
			// Applies only when the extra is absent; createLoadIntent passes 0, which skips the
			// age check in loadPlaylist.
			final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY); //Reject playlists older than 1 day by default

			// A null filename is passed on, so the error broadcast then carries no filename extra.
			if(filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null for anything but a fresh playlist.
			final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

			// A cancel that arrives during loading turns the outcome into CANCELLED_LOADING plus
			// an error broadcast, even if a playlist was loaded.
			if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(playlist != null) {
				if(playlist != null) { //Success
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast, so receivers that call getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist(playlist); //So Activity can always obtain the current playlist in memory
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			} else { //If failed for any reason above

				// The status name tells receivers why, e.g. STALE for an outdated file or
				// NOT_FOUND for a missing one.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(notLoadedIntent);
			}

			return;

		} else if(ACTION_EXPAND_PLAYLIST.equals(action)) { //Expand a loaded playlist
			updateStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist already in memory from an earlier load or expansion in
			// this process.
			final Playlist playlistToExpand = Audio200563_PlaylistManager.getCurrentPlaylist();
			
			if(playlistToExpand == null) { //If no current playlist to expand
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlistToExpand.id;

			// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
			// throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist newPlaylist;
			
			// A cancel received before this point stops the work before any resource is read.
			if(cancelled) { //Means a cancel request has been received
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				
				newPlaylist = null; //Or else we won't save to storage
				return;
			} else {
				
				if(playlistToExpand != null) {
					
					final Resources res = getResources();
					if(res != null) {
						// Seeded with the current playlist's id and name; its description and
						// default fields are copied below before the tracks are added.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						
						if(expander != null) {
							final String[] filesArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId);
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[] trackTypesArray = res.getStringArray(trackTypesResId);
							
							expander.description = playlistToExpand.description;
							expander.defaultDescription = playlistToExpand.defaultDescription;
							expander.defaultTitle = playlistToExpand.defaultTitle;
							expander.defaultTrackType = playlistToExpand.defaultTrackType;
							
							newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null; //Something went wrong above
					}

				} else {
					newPlaylist = null; //Something went wrong above
				}
			}

			// The expander may have been cancelled from onStartCommand or onDestroy while
			// addTracks ran; the result is then dropped and the current playlist stays unchanged.
			if(expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistId);
				return;
			}

			if(newPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the new playlist before it becomes the current
				// playlist and before the broadcast goes out.
				AudioService.onPlaylistExpanded(newPlaylist); //Notify service that we now have a new version of the current playlist

				if(newPlaylist != null) { //Success
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(newPlaylist); //Set it as the current playlist	

					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				// Runs on the same worker thread after the EXPANDED broadcast; the status then
				// moves to SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(newPlaylist, filenameToSaveTo);
				}
				
			} else { //If failed for any reason above
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;

		} else if(ACTION_SAVE_PLAYLIST.equals(action)) { //Save current playlist
			updateStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlistToSave = Audio200563_PlaylistManager.getCurrentPlaylist();
			
			savePlaylist(playlistToSave, filename);

			return;

		} else if(ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) { //Cancelling is handled in onStartCommand
			
		}

	}

	@Override
	public void onDestroy() {

		// A loader that is loading or saving is marked cancelled, unless the status is SAVING, so
		// a save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
		// waiting behind the request the worker is handling; onHandleIntent later receives this
		// intent and does nothing with it.
		if(intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) { //Check if asked to cancel
			cancelled = true;
			
			if(storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}

			stopSelf(); //We don't need ourselves anymore
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Max age 0 means any saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio200563_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the max age check
		
		return intent;
	}
	
	final static String BROADCAST_PLAYLIST_LOADED = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_ERROR = "com.sellarex.KicauBurungKolibri.Audio200563.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is written to preferences with commit, so readers in other components see each
	 * change right away.
	 */
	private void updateStatus(final PlaylistStatus newStatus) { //Takes no action, just saves the new status
		this.status = newStatus;
		
		//Save status to (shared) preferences
		saveStatus(PREF_STATUS, newStatus);
	}
	
	/**
	 * Carries the current status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) { //Broadcasts an error (of some sort)
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	final static String EXTRA_PLAYLIST_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILENAME = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.STATUS";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungKolibri.PlaylistManager.extra.MAX_AGE_MILLISECS"; //Max age beyond which to reject loaded playlist

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION;
	}
	
	static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION + "action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST_MANAGER = PLAYLIST_MANAGER_ACTION + "action.CANCEL"; //Cancels whatever is going on with PlaylistManager
	
	private static final String PREF_STATUS = "STATUS";

	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		//Load data from the specified file into a Playlist object, which is then returned.

		storage = new Playlist.PlaylistLoader();
		
		if(storage == null) {
			return null;
		}
		
		try {
			Playlist playlist = null;
			// Taken before the load, so the time spent loading does not count toward the age.
			final long currentTimeInMillisecs = System.currentTimeMillis();
			
			storage.load(this, filename);			
			
			if(storage.isCancelled() || storage.hasFailed()) {
				return null;
			}
			
			// Example: with the one-day default, a file stamped 25 hours ago gives 90,000,000 ms,
			// which is over 86,400,000, so it is STALE; a future stamp gives a negative age and is
			// also STALE.
			final long millisecsSinceLoaded = currentTimeInMillisecs - storage.timestamp;
			
			if(maxAgeInMillisecs > 0 && (millisecsSinceLoaded < 0 || millisecsSinceLoaded > maxAgeInMillisecs)) { //millisecsSinceLoaded < 0 means date is in the future somehow
				updateStatus(PlaylistStatus.STALE);
				// playlist is still null here, so a stale file returns null.
				return playlist;
			}
			
			playlist = storage.createPlaylist(this);			
			
			updateStatus(PlaylistStatus.FRESH);
			
			// Notifies AudioService with the fresh playlist before onHandleIntent makes it the
			// current one.
			AudioService.onPlaylistLoaded(playlist); //Make service load/use the new one
			
			return playlist;
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
	}
	
	/**
	 * Static readers go through shared preferences because callers hold a context, not the service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Rejects missing input before touching storage, so the field keeps its previous loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Replaces storage; onStartCommand can still mark it cancelled, but onDestroy skips it
		// while the status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist); 
		
		if(storage == null) {
			return;
		}
		
		try {
			storage.save(this, filename);			
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) { //Just a shortcut to save the playlist. Don't do much more than that.
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the worker thread waits until the status is stored.
	 */
	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException for a
	 * stored string that names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) { //Reads the last saved status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//Read status from (shared) preferences
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
}
