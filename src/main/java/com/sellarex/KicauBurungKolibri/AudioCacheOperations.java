/*
 * Declares the listener through which cache-entry changes reach the screens; AudioCacheMap calls
 * it after each change to an entry's state, cached flag or progress.
 */
package com.sellarex.KicauBurungKolibri;

/** What the screens hold of the cache service; AudioCacheService implements it. */
interface AudioCacheOperations {
    /** Told of each change to a cache entry, with the entry's key and its state after the change. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
