/*
 * Loads an audio cache file into an AudioCacheMap on the IntentService worker thread and, on
 * success, registers the map with AudioCacheService under its file name. Each request ends in
 * exactly one local broadcast: loaded, cancelled, file not found or error. Each response copies
 * the request's extras, so receivers can match it to their request. A CancelSignal made for each
 * request lets onStartCommand on the main thread, or onDestroy, stop the load in progress.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    public static final String ACTION_PREFIX = "com.sellarex.KicauBurungKolibri.AudioCacheLoader.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it for each request while the main thread reads
     * it to cancel.
     */
    private volatile CancelSignal currentSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is destroyed; clearing the field drops the
        // finished signal.
        if (currentSignal != null) {
            currentSignal.cancel();
            currentSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the queued copy is not a load request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty file name is reported as an error without creating a map.
        if (fileName == null || fileName.length() <= 0) {
            broadcastError(intent);
        } else {
            // A new signal for each request, so a cancel aimed at an earlier load does not carry
            // over to this one.
            currentSignal = new DefaultCancelSignal();
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(this, fileName, currentSignal);
                // A cancelled map is not registered, so AudioCacheService never holds a partly
                // loaded cache.
                if (currentSignal.isCancelled()) {
                    broadcastCancelled(intent);
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    broadcastLoaded(intent);
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException, its supertype, so a missing file gets its own
                // broadcast.
                broadcastFileNotFound(intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(intent);
            }
        }
    }

    private void broadcastFileNotFound(Intent intent) {
        Intent response = new Intent();
        response.setAction(BROADCAST_FILE_NOT_FOUND);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies every extra of the request, including EXTRA_FILENAME, into the response.
            response.putExtras(intent);
            broadcaster.sendBroadcast(response);
        } else
            broadcaster.sendBroadcast(response);
    }

    private void broadcastLoaded(Intent intent) {
        Intent response = new Intent();
        response.setAction(BROADCAST_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            response.putExtras(intent);
        broadcaster.sendBroadcast(response);
    }

    private void broadcastCancelled(Intent intent) {
        Intent response = new Intent();
        response.setAction(BROADCAST_CANCELLED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            response.putExtras(intent);
        response.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
        broadcaster.sendBroadcast(response);
    }


    private void broadcastError(Intent intent) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null)
            broadcaster.sendBroadcast(response);
        else {
            response.putExtras(intent);
            broadcaster.sendBroadcast(response);
        }
    }

    /**
     * This key differs from the playlist manager's EXTRA_FILENAME, so the two services' constants
     * cannot be swapped.
     */
    public static final String EXTRA_FILENAME = "com.sellarex.KicauBurungKolibri.extra.FILENAME";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Signalled on the main thread, because the worker thread is busy inside map.load.
                // Only the running load is cancelled: the requests queued behind it still run.
                if (currentSignal != null) currentSignal.cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
