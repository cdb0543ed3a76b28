/*
 * Each request runs on the IntentService worker thread with its own cancel signal, and onDestroy
 * cancels that signal through currentSignal. Each start first moves the service to the foreground.
 * The request's map is updated, saved and answered through a local broadcast. The broadcast
 * carries every extra of the request, so a receiver can tell which download it concerns and
 * whether to autoplay.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks the URI
 * (KEY) cached and DOWNLOADED in that file's map and saves it. Answers SAVED, CANCELLED or ERROR
 * with the request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 1002;

    private LocalBroadcastManager broadcaster;
    private volatile CancelSignal currentSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (currentSignal != null) currentSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.Intents.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.Intents.EXTRA_KEY);
        String action = AudioCacheService.Intents.UPDATER_BROADCAST_ERROR;
        CancelSignal signal = new DefaultCancelSignal();
        currentSignal = signal;
        try {
            // The map still registered in this process is the newest; otherwise the file's.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // The default cache size is only the initial capacity; the map has no status
                // listener, so the changes below report nothing.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // A cancel during the load leaves a partial map, and the check below then
                    // skips both writing and saving.
                    map.load(this, fileName, signal);
                } catch (FileNotFoundException e) {
                    // Not saved yet: the file starts with this entry.
                }
            }
            if (!signal.isCancelled()) {
                // On a map still registered in this process, these two changes also reach its
                // statusListener.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName, signal);
            }
            // An IOException from the load (other than a missing file) or from the save skips this
            // line, so the answer stays ERROR.
            action = signal.isCancelled() ? AudioCacheService.Intents.UPDATER_BROADCAST_CANCELLED
                    : AudioCacheService.Intents.UPDATER_BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(response);
    }
}
