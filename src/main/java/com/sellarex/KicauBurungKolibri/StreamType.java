/*
 * Its one value is what PodcastPreferences.getStreamType always returns.
 */
package com.sellarex.KicauBurungKolibri;

/** How the player gets its audio. */
enum StreamType {
    STREAM
}
