/*
 * Background service that saves one registered AudioCacheMap per request. onHandleIntent looks up
 * the map by file name, saves it with a fresh cancel signal and broadcasts the outcome locally.
 * Each start first moves the service to the foreground. Requests run one at a time on the
 * IntentService worker thread, and destroying the service cancels the save in progress.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the requested file name to that file, and
 * answers SAVED, CANCELLED or ERROR with the file name. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 1002 and the player's 1, so the notifications do not
     * replace one another.
     */
    private static final int NOTIFICATION_ID = 1001;

    private LocalBroadcastManager broadcaster;
    /**
     * volatile because the worker thread sets it and onDestroy reads it on the main thread.
     */
    private volatile CancelSignal currentSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go foreground soon after each start on
     * Android O and later. The channel is the one AudioCacheService creates before starting it.
     */
    static void goForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before the intent is queued for the worker.
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A cancelled save deletes its temp file and leaves the saved file as it was.
        if (currentSignal != null) currentSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.Intents.EXTRA_FILENAME);
        // ERROR stays the answer both when no map is registered under the name and when save
        // throws.
        String action = AudioCacheService.Intents.SAVER_BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map != null) {
            currentSignal = new DefaultCancelSignal();
            try {
                map.save(this, fileName, currentSignal);
                // save returns normally when cancelled, so the signal is checked afterwards to
                // tell CANCELLED from SAVED.
                action = currentSignal.isCancelled() ? AudioCacheService.Intents.SAVER_BROADCAST_CANCELLED
                        : AudioCacheService.Intents.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheService.Intents.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(response);
    }
}
