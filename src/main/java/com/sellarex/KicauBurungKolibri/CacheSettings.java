/*
 * Fixed cache switches, all of which return true, so every cache path guarded by them is always
 * taken.
 */
package com.sellarex.KicauBurungKolibri;

/** The cache switches the app is built with. */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Tracks may be downloaded into the cache and deleted from it. */
    static boolean isDownloadAllowed() {
        return true;
    }

    /** Cache entries are checked against the files on disk. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started again when the list is checked. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
