/*
 * Keeps the download state of audio items for one selected cache file in memory, and coordinates
 * worker services that download items, save and load cache files, and record downloads made for
 * other cache files. Requests arrive as start intents or as direct calls from bound clients, and
 * each one is handed to a worker by intent. The workers' results come back as local broadcasts to
 * four inner receivers, which update the map and rebroadcast the service's own events. Maps are
 * kept by file name in a static registry so that a later selection or save can find them. Name
 * fields mark the single save and load in flight, and a change time compared with a save time
 * decides whether a save is needed. onCreate must run before requests are handled, because it
 * attaches the status listener and registers the receivers; onDestroy unregisters them and saves
 * pending changes.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached either by start intents handled in onStartCommand or through the binder from onBind.
 * Public methods act on currentCache and quietly do nothing, or return empty defaults, when there
 * is no map.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Names shared between this service and its workers. ACTION_* names are handled in
     * onStartCommand, BROADCAST_* names are sent out by this class, and the DOWNLOADER_, SAVER_,
     * LOADER_ and UPDATER_ names belong to the worker side. Every broadcast this class sends adds
     * CATEGORY, and every filter registered in onCreate lists it.
     */
    public static final class Intents {
        public static final String CATEGORY = "android.intent.category.DEFAULT";
        /**
         * Prefixing with the package name keeps these action and extra names apart from those of
         * other apps and libraries.
         */
        private static final String PFX = "com.sellarex.KicauBurungKolibri.";

        static final String ACTION_START = PFX + "AudioCache.action.START";
        static final String ACTION_SAVE_CACHE = PFX + "AudioCache.action.SAVE_CACHE";
        static final String ACTION_LOAD_CACHE = PFX + "AudioCache.action.LOAD_CACHE";
        static final String ACTION_DOWNLOAD = PFX + "AudioCache.action.DOWNLOAD";
        static final String ACTION_DELETE = PFX + "AudioCache.action.DELETE";
        static final String BROADCAST_ALREADY_IN_CACHE = PFX + "AudioCache.broadcast.ALREADY_IN_CACHE";
        static final String BROADCAST_DOWNLOADING = PFX + "AudioCache.broadcast.DOWNLOADING";
        static final String BROADCAST_DOWNLOADED = PFX + "AudioCache.broadcast.DOWNLOADED";
        static final String BROADCAST_DELETED = PFX + "AudioCache.broadcast.DELETED";
        static final String BROADCAST_SAVED = PFX + "AudioCache.broadcast.SAVED";
        static final String BROADCAST_LOADED = PFX + "AudioCache.broadcast.LOADED";
        static final String BROADCAST_CANCELLED = PFX + "AudioCache.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = PFX + "AudioCache.broadcast.ERROR";
        static final String BROADCAST_STATUS_CHANGE = PFX + "AudioCache.broadcast.STATUS_CHANGE";
        static final String EXTRA_FILENAME = PFX + "extra.FILENAME";
        static final String EXTRA_FILE = PFX + "extra.FILE";
        static final String EXTRA_STATUS = PFX + "extra.STATUS";
        static final String EXTRA_ERROR_MESSAGE = PFX + "extra.ERROR_MESSAGE";
        static final String EXTRA_FROM_URI = PFX + "extra.FROM_URI";
        static final String EXTRA_TO_PATH = PFX + "extra.TO_PATH";
        static final String EXTRA_OVERWRITE = PFX + "extra.OVERWRITE";
        static final String EXTRA_ACCEPT_HEADER = PFX + "extra.ACCEPT_HEADER";
        static final String EXTRA_AUTOPLAY = PFX + "extra.AUTOPLAY";
        static final String EXTRA_AUTOPLAY_INTENT = PFX + "extra.AUTOPLAY_INTENT";
        static final String EXTRA_ONLY_IF_CHANGED = PFX + "extra.ONLY_IF_CHANGED";
        static final String EXTRA_MERGE_AND_DELETE = PFX + "extra.MERGE_AND_DELETE";
        static final String EXTRA_AUDIO_CACHE_FILENAME = PFX + "extra.AUDIO_CACHE_FILENAME";
        static final String EXTRA_TIMESTAMP = PFX + "extra.TIMESTAMP";
        static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PFX + "extra.UNACCEPTABLE_MIME_TYPES";
        static final String EXTRA_KEY = PFX + "extra.KEY";
        static final String EXTRA_PATH = PFX + "extra.PATH";
        static final String EXTRA_PROGRESS_BYTES = PFX + "extra.PROGRESS_BYTES";
        static final String EXTRA_TOTAL_BYTES = PFX + "extra.TOTAL_BYTES";

        static final String DOWNLOADER_ACTION_CANCEL = PFX + "FileDownloader.action.CANCEL";
        static final String DOWNLOADER_BROADCAST_DOWNLOADED = PFX + "FileDownloader.broadcast.DOWNLOADED";
        static final String DOWNLOADER_BROADCAST_DOWNLOADING = PFX + "FileDownloader.broadcast.DOWNLOADING";
        static final String DOWNLOADER_BROADCAST_PROGRESS = PFX + "FileDownloader.broadcast.PROGRESS";
        static final String DOWNLOADER_BROADCAST_CANCELLED = PFX + "FileDownloader.broadcast.CANCELLED";
        static final String DOWNLOADER_BROADCAST_ERROR = PFX + "FileDownloader.broadcast.ERROR";
        static final String SAVER_BROADCAST_SAVED = PFX + "AudioCacheSaver.broadcast.SAVED";
        static final String SAVER_BROADCAST_CANCELLED = PFX + "AudioCacheSaver.broadcast.CANCELLED";
        static final String SAVER_BROADCAST_ERROR = PFX + "AudioCacheSaver.broadcast.ERROR";
        static final String LOADER_BROADCAST_LOADED = PFX + "AudioCacheLoader.broadcast.LOADED";
        static final String LOADER_BROADCAST_FILE_NOT_FOUND = PFX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String LOADER_BROADCAST_CANCELLED = PFX + "AudioCacheLoader.broadcast.CANCELLED";
        static final String LOADER_BROADCAST_ERROR = PFX + "AudioCacheLoader.broadcast.ERROR";
        static final String UPDATER_ACTION_SET_DOWNLOADED = PFX + "AudioCacheUpdater.action.SET_DOWNLOADED";
        static final String UPDATER_BROADCAST_SAVED = PFX + "AudioCacheUpdater.broadcast.SAVED";
        static final String UPDATER_BROADCAST_CANCELLED = PFX + "AudioCacheUpdater.broadcast.CANCELLED";
        static final String UPDATER_BROADCAST_ERROR = PFX + "AudioCacheUpdater.broadcast.ERROR";
    }

    /**
     * Used both to create the channel in onCreate and to build the download notification, so the
     * two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so it outlives any one service instance and holds maps from earlier instances. It is
     * created lazily by registerCache. ConcurrentHashMap rejects null keys and values, which is
     * why registerCache removes the entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file whose load is in flight, or "" when none. loadCache skips a second
     * request for the same name, and the loader receiver reacts only to results for this name,
     * then clears it.
     */
    private String loadingFileName;
    private String queuedFileName = "";
    /**
     * Name of the cache file whose save is in flight, or "" when none. saveCache skips a second
     * save of the same name, and the saver receiver accepts results only for this name.
     */
    private String savingFileName;
    /** When the save of savingFileName started; a change after it is not in that save. */
    private long savingStartTime;
    /**
     * File name backing currentCache, "" until a file is selected. It is the default for save and
     * load actions without a name, and it tags each download so results can be matched to the map
     * still in use.
     */
    private String currentFileName = "";
    private long lastSaveTime;
    /**
     * Set on every status change reported by internalListener and after each load or merge handled
     * by the loader receiver.
     */
    private long lastChangeTime;
    /**
     * URIs with a download counted here. Created on first use and set back to null once emptied,
     * so readers must allow null (isPending does).
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private; the single local broadcast channel used for all receiver registration and
     * every outgoing broadcast.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started in foreground by showForeground. Receivers count it down on
     * finish, cancel or error, clamp it at 0, and at 0 save changes and leave the foreground.
     */
    private int activeDownloads;

    /**
     * Turns the map's delete results into this service's DELETED or ERROR broadcasts; onDestroy
     * detaches it from the map.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleteResult(String uri, String filePath, boolean success) {
            if (success) broadcastDeleted(uri, filePath);
            else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Created at construction, so a map exists before onCreate; onCreate only replaces it when it
     * is null or EMPTY_MAP.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * The size argument passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each receiver is registered only while its field is null, so a second call does not register
     * a duplicate. The in-flight save and load names are reset when their receivers are
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance with no badge, lights, vibration or lock-screen content keeps the
            // ongoing download notification quiet. Creating a channel again with the same id does
            // not reset settings the user changed.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Gives this instance its own map, never the shared EMPTY_MAP, before the status listener
        // is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        // From here on, each status change in the map stamps lastChangeTime and is rebroadcast.
        currentCache.statusListener = internalListener;

        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes that FileDownloaderReceiver handles:
            // downloading, progress, downloaded, cancelled and error.
            IntentFilter filter = new IntentFilter(Intents.DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(Intents.DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(Intents.DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(Intents.DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(Intents.DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intents.CATEGORY);
            FileDownloaderReceiver receiver = new FileDownloaderReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
                downloaderReceiver = receiver;
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(Intents.SAVER_BROADCAST_SAVED);
            filter.addAction(Intents.SAVER_BROADCAST_CANCELLED);
            filter.addAction(Intents.SAVER_BROADCAST_ERROR);
            filter.addCategory(Intents.CATEGORY);
            AudioCacheSaverReceiver receiver = new AudioCacheSaverReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
                saverReceiver = receiver;
                // Starts with no save in flight, so a result for an earlier save name fails the
                // name check in the receiver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(Intents.LOADER_BROADCAST_LOADED);
            filter.addAction(Intents.LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(Intents.LOADER_BROADCAST_CANCELLED);
            filter.addAction(Intents.LOADER_BROADCAST_ERROR);
            filter.addCategory(Intents.CATEGORY);
            AudioCacheLoaderReceiver receiver = new AudioCacheLoaderReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
                loaderReceiver = receiver;
                // Starts with no load in flight, so loadCache accepts any first name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads made for a cache file other
            // than the current one.
            IntentFilter filter = new IntentFilter(Intents.UPDATER_BROADCAST_SAVED);
            filter.addAction(Intents.UPDATER_BROADCAST_CANCELLED);
            filter.addAction(Intents.UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intents.CATEGORY);
            AudioCacheUpdaterReceiver receiver = new AudioCacheUpdaterReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
                updaterReceiver = receiver;
            }
        }
    }

    /**
     * Each start intent must carry an action, since the action is compared without a null check.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Only starts the service so it runs; nothing else is done.
        if (action.equals(Intents.ACTION_START)) {
            // no processing required
        } else if (action.equals(Intents.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
            // An empty or missing name falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(Intents.EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true, lastChangeTime 500 and lastSaveTime 700, no save
            // starts; without the flag, the save starts regardless.
            if (!onlyIfChanged || hasChanges()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals(Intents.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name and a name whose load is already in flight.
            loadCache(fileName);
        } else if (action.equals(Intents.ACTION_DOWNLOAD)) {
            // Missing boolean extras read as false and a missing PendingIntent as null, giving a
            // plain download without autoplay.
            downloadWithAutoplay(
                    intent.getStringExtra(Intents.EXTRA_FROM_URI),
                    intent.getBooleanExtra(Intents.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(Intents.EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(Intents.EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(Intents.ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(Intents.EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight save name lets the saveIfChanged call below start a save even
            // for the file being saved.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is nulled, because saveIfChanged hands currentCache to the
        // saver.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a new ServiceBinder on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Stamps lastChangeTime so hasChanges sees the change, broadcasts STATUS_CHANGE with the URI
     * and the status name, then forwards the change to the optional listener.
     */
    private AudioCacheOperations.StatusListener internalListener = new AudioCacheOperations.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(Intents.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intents.CATEGORY);
            intent.putExtra(Intents.EXTRA_STATUS, status.name());
            intent.putExtra(Intents.EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Receives each status change after the broadcast; null means there is no extra listener.
     */
    private AudioCacheOperations.StatusListener listener;

    /**
     * Empty or null names are ignored. A null cache removes the entry for the name, and a non-null
     * one replaces any map already stored under it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null){
                if (cache != null) cacheRegistry.put(fileName, cache);
                else cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no map.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        return null;
    }

    /**
     * Registers the map under its name so findCache returns it for that name, then marks the save
     * in flight and starts the saver as a foreground service. Example: while A is saving, a second
     * save of A is skipped; a save of B replaces savingFileName with B, so A's later result fails
     * the name check and does not advance lastSaveTime.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra(Intents.EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // Taken before the saver starts, so any change after this moment still counts once
                // the save is confirmed.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when hasChanges reports a change; saveCache
     * skips an empty name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Loads run through a plain started service. A request for the name already loading is
     * skipped, and a name waiting in queuedFileName is cleared once its load starts.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)){
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Intents.EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    /**
     * The name must be non-null. Reselecting the current file does nothing. When no file was
     * selected yet, the items gathered so far are merged into the new file's map. Otherwise the
     * current map is registered and saved under its own name first, and the new file starts
     * without a merge.
     */
    public final void selectFile(String fileName){
        if (fileName.length() > 0) {
            if (currentCache != null){
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                // Keeps the outgoing map findable by name, so selecting that file again reuses it
                // instead of loading it anew.
                registerCache(currentFileName, currentCache);
                saveCacheFor(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Saves the map in use under the given name, which may differ from currentFileName.
     */
    private void saveCacheFor(String fileName){
        saveCache(fileName, currentCache);
    }

    /**
     * On a registry hit, the existing map is reused and its listeners are reattached. On a miss,
     * a new map (holding the map in use when merging) is created, registered and filled by an
     * asynchronous load. currentFileName is set in both cases.
     */
    private void selectCache(String fileName, boolean merge){
        AudioCacheMap cache = findCache(fileName);
        if (cache == null){
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            // Carries the items of the map that was in use into the new one; previous may be null
            // after onDestroy.
            if (merge) currentCache.mergeFrom(previous);
            currentCache.statusListener = internalListener;
            // Registering before the load lets the LOADED result's own selectCache call find this
            // same map, so that call reuses it instead of creating another.
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            // Listeners are reattached because onDestroy may have cleared them on a map kept in
            // the registry.
            cache.cacheListener = cacheListener;
            cache.statusListener = internalListener;
            // No merge into itself: when the registered map is already current, the merge is
            // skipped.
            if (merge && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    public final boolean containsItem(String uri) {
        // false when there is no map.
        return currentCache != null? currentCache.contains(uri) : false;
    }

    public final CacheItem getItem(String uri) {
        // With no map, returns the empty item instead of null.
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    private void addPending(String uri){
        // ArraySet ignores a URI that is already pending.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load sets
     * lastChangeTime. lastSaveTime is set, to the time that save started, only when the saver
     * confirms a save of the file named in savingFileName.
     */
    private boolean hasChanges() {
        // Example: a change at 1000 during a save started at 900 leaves lastSaveTime at 900 once
        // the save is confirmed, so 1000 > 900 still reports a change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is built lazily and reused; each caller sets only the fields it changes, and the
     * other fields keep values from earlier calls.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForeground(Notification notification){
        // startForeground uses the same id on each call, so one notification stands for all
        // downloads and is replaced, while the count tracks how many are running.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Stores a "notfound_" flag under the file name in private preferences, so mergeAndDelete
     * skips that file later. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * false for an empty name or a file never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    public final boolean isCached(String uri) {
        return currentCache != null? currentCache.isCached(uri) : false;
    }

    public final String getFilePath(String uri) {
        return currentCache != null? currentCache.getFilePath(uri) : "";
    }

    public final String getTempPath(String uri) {
        return currentCache != null? currentCache.getTempPath(uri) : "";
    }

    final boolean isPending(String uri){
        // Null-safe on both the set, which is null when nothing is pending, and the URI.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean downloadFile(String uri) {
        // A plain download: no overwrite, no autoplay.
        return downloadWithAutoplay(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or has a
     * download started. Returns false with no map, an empty URI, or when CacheSettings disallows
     * downloads.
     */
    public final boolean downloadWithAutoplay(String uri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent){
        // Checked before the other tests so a repeated request does not start a second download or
        // count one more foreground download.
        if (isPending(uri)) return true;

        if (currentCache != null && uri != null && uri.length() > 0) {
            // A cached flag alone is not trusted: if the file is gone, the item falls through to a
            // new download.
            if (!overwrite && currentCache.isCached(uri)) {
                String filePath = currentCache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    // Setting READY also fires the status broadcast through internalListener.
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(uri, filePath);
                    return true;
                }
            }
            if (CacheSettings.isDownloadAllowed()) {
                // Every download started here goes foreground and counts one more active download.
                // The receivers count it back down when a download finishes, is cancelled or fails.
                showForeground(getNotificationBuilder().setContentText("").build());
                // QUEUED until the downloader reports DOWNLOADING; cancelDownload acts only on
                // these two states.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The cache directory must exist before the downloader writes into it; mkdirs is
                // harmless when it already does.
                new File(currentCache.getDirectory()).mkdirs();
                String tempPath = currentCache.createTempPath(uri);
                currentCache.setTempPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(Intents.EXTRA_FROM_URI, uri);
                // The destination is the item's final path from the map; the temp path is only
                // stored on the item.
                intent.putExtra(Intents.EXTRA_TO_PATH, currentCache.getFilePath(uri));
                intent.putExtra(Intents.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(Intents.EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the file in use now, so the receiver can tell whether the
                // result still belongs to the current map.
                intent.putExtra(Intents.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(Intents.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(Intents.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(Intents.EXTRA_OVERWRITE, false);
                // Names text/html as a response type the downloader is not to accept.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(Intents.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                startService(intent);
                // Recorded after the start so isPending blocks repeats until a result removes it.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast later
     * sets the status and counts the download down in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(Intents.DOWNLOADER_ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(Intents.EXTRA_FROM_URI, uri);
                intent.putExtra(Intents.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(Intents.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item qualifies, before any deletion finishes; the outcome arrives
     * later as a DELETED or ERROR broadcast. Requires downloads to be allowed and the item to be
     * cached. An empty path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0 && CacheSettings.isDownloadAllowed()
                && currentCache.isCached(uri)) {
            final String filePath = currentCache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // Deletes off the calling thread; on success the item is unflagged and reset
                    // to READY, the same end state as when the file is already gone.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setCached(uri, false);
                                currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so only the item state is reset, with no broadcast
                    // of DELETED.
                    currentCache.setCached(uri, false);
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The name must be non-null. Skips files flagged not found and the current file. The loader's
     * reply comes back with MERGE_AND_DELETE set and is handled by mergeAndDeleteFile.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Intents.EXTRA_FILENAME, fileName);
            intent.putExtra(Intents.EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Each setter below delegates to the map in use and does nothing when there is none.
     */
    public final void setItemFlag(String uri, boolean cached) {
        if (currentCache != null) currentCache.setCached(uri, cached);
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setStatus(uri, status);
    }

    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) currentCache.setProgress(uri, progress);
    }

    public final void setItemProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setProgressStatus(uri, progress, status);
    }

    /**
     * Sent when a requested download is skipped because the file is already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Intents.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_DOWNLOADED);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Intents.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_DELETED);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Intents.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_LOADED);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_CANCELLED);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_ERROR);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(Intents.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty file name, not null, and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(Intents.BROADCAST_ERROR);
        intent.addCategory(Intents.CATEGORY);
        intent.putExtra(Intents.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles save results only for savingFileName. Each outcome clears the in-flight name and
     * starts any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intents.SAVER_BROADCAST_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the save's start time, not now, so changes made during the save keep
                    // hasChanges true.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Intents.BROADCAST_SAVED);
                    savedIntent.addCategory(Intents.CATEGORY);
                    savedIntent.putExtra(Intents.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (Intents.SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (Intents.SAVER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result takes one of three paths: a merge-and-delete load goes to
     * mergeAndDeleteFile; a load for the current file reattaches its registered map; a load for
     * another file only frees the load slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intents.LOADER_BROADCAST_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(Intents.EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDeleteFile(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merging finds the map registered under this name; when that is already
                        // currentCache, the merge is skipped.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        // Marks the map as changed so the next saveIfChanged writes it out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file's map is only registered; a later request may load it again.
                        loadingFileName = "";
                    }
                }
            } else if (Intents.LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (Intents.LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                // For merge loads, a missing file is flagged so mergeAndDelete will not request it
                // again.
                if (intent.getBooleanExtra(Intents.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (Intents.LOADER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(Intents.EXTRA_FILENAME);
                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra(Intents.EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Works only for another file whose map is registered. That map takes in the current items,
     * becomes current and is registered under currentFileName. The other file's stored copy is
     * deleted and the file is flagged not found. Returns true only in that case.
     */
    private boolean mergeAndDeleteFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = findCache(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.cacheListener = cacheListener;
                    cache.statusListener = internalListener;
                    if (cache != currentCache && currentCache != null) cache.mergeFrom(currentCache);
                    currentCache = cache;
                    // The current name now points to the merged map, which replaces the map
                    // registered there before.
                    registerCache(currentFileName, currentCache);
                }

                // Resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(fileName);
                String filePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The deletion result is ignored; the not-found flag below is set either way.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(filePath);
                }

                markNotFound(this, fileName);
                // Drops the old name; the merged map stays reachable as currentCache under
                // currentFileName.
                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) cacheRegistry.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the updater's results for downloads made for another cache file. A URI counted as
     * pending here is removed and counts one foreground download down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intents.UPDATER_BROADCAST_SAVED.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(Intents.EXTRA_PATH);
                    if (intent.getBooleanExtra(Intents.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Intents.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws; autoplay is then silently
                                // skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException excCanceled) {

                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Set back to null when empty, as addPending recreates it on demand.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // The clamp at 0 guards against more results than counted starts; reaching
                        // 0 saves changes and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(fromUri, toPath);
                }
            } else if (Intents.UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null){
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (Intents.UPDATER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * cacheUsed is true when the download was requested for the file in use now. Results for other
     * files are still applied when the current map holds the URI. currentCache is non-null while
     * this is registered, since onDestroy unregisters before nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String requestFile = intent.getStringExtra(Intents.EXTRA_AUDIO_CACHE_FILENAME);
            final boolean cacheUsed = requestFile != null && requestFile.equals(currentFileName);
            if (Intents.DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheUsed || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(Intents.EXTRA_TO_PATH);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Tracks the URI even if this instance did not start it, so its final
                        // result is handled as pending.
                        addPending(fromUri);
                        Intent outIntent = new Intent();
                        outIntent.setAction(Intents.BROADCAST_DOWNLOADING);
                        outIntent.addCategory(Intents.CATEGORY);
                        outIntent.putExtra(Intents.EXTRA_FROM_URI, fromUri);
                        outIntent.putExtra(Intents.EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            if (Intents.DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheUsed || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(Intents.EXTRA_TO_PATH);
                        // Marks the item cached before the status change, so listeners reacting to
                        // DOWNLOADED see the flag set.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(Intents.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(Intents.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException excCanceled) {

                                }
                            }
                        }
                        // Example: cacheUsed false but URI pending gives decrement true; cacheUsed
                        // false and not pending gives false, as no foreground start was counted
                        // for it.
                        boolean decrement = cacheUsed;
                        if (!cacheUsed && isPending(fromUri))
                            decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map holds the URI, so the file the download
                    // was made for records it too.
                    if (!cacheUsed) {
                        // the download belongs to another cache file: let the updater record it there
                        final String fileName = requestFile;
                        final String fromKey = fromUri;
                        final String toPath = intent.getStringExtra(Intents.EXTRA_TO_PATH);
                        // Requires a non-empty file name, URI and path; otherwise the record is
                        // dropped.
                        if (fileName != null && !fileName.isEmpty() && fromKey != null && !fromKey.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent outIntent = new Intent(Intents.UPDATER_ACTION_SET_DOWNLOADED,
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the original extras, including any autoplay flag and
                                // intent, before the updater-specific keys are set.
                                outIntent.putExtras(intent.getExtras());
                            }
                            outIntent.putExtra(Intents.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            outIntent.putExtra(Intents.EXTRA_KEY, fromKey);
                            outIntent.putExtra(Intents.EXTRA_PATH, toPath);
                            // Started as a foreground service, as the saver is.
                            ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
                        }
                    }
                }
            } else if (Intents.DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_FROM_URI);
                // Only the shared notification is updated; the map's progress is left as it is.
                if (fromUri != null && fromUri.length() > 0 && (cacheUsed || currentCache.contains(fromUri))) {
                    final long progress = intent.getLongExtra(Intents.EXTRA_PROGRESS_BYTES, 0);
                    final long total = intent.getLongExtra(Intents.EXTRA_TOTAL_BYTES, 0);
                    String name = intent.getStringExtra(Intents.EXTRA_TO_PATH);
                    if (name == null) name = "";
                    else {
                        // Shows just the file name. Example: "/a/b/song.mp3" becomes "song.mp3"; a
                        // path with neither separator is kept whole.
                        int offset = name.lastIndexOf('/');
                        if (offset < 0) offset = name.lastIndexOf('\\');
                        if (offset >= 0) name = name.substring(offset + 1);
                    }

                    // Byte counts are narrowed to int for the bar. With both extras missing,
                    // setProgress(0, 0, false) shows no bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (Intents.DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (cacheUsed || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Counted down only when the download was counted up for the current file or
                    // is pending.
                    if (cacheUsed || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (Intents.DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(Intents.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (cacheUsed || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(Intents.EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is passed on with the URI; otherwise
                    // a generic error with an empty file name is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(Intents.BROADCAST_ERROR);
                        errorIntent.addCategory(Intents.CATEGORY);
                        errorIntent.putExtra(Intents.EXTRA_ERROR_MESSAGE, message).putExtra(Intents.EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();
                    // Same count-down as for a cancel, so the foreground ends once the last
                    // download has failed or finished.
                    if (cacheUsed || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
