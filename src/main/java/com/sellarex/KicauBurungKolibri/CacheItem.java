/*
 * One track's cache record. cached and state start false and NONE, progress starts at 0, and
 * tempPath starts empty until a download sets it.
 */
package com.sellarex.KicauBurungKolibri;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache, the key it is stored
 * under (the track's URI, which AudioCacheService.getFilePath turns into the file's path), its
 * state, its stored position and the temp path of a download in progress.
 */
class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean cached;
    String fileName;
    CacheState state = CacheState.NONE;
    int progress;
    String tempPath = "";

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The item reported for a track the cache does not hold. */
    static CacheItem empty() {
        // Each call gives a fresh item with an empty key, so callers may change it without
        // affecting other items.
        return new CacheItem("");
    }
}
