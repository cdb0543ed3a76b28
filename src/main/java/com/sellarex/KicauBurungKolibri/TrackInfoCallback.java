/*
 * Implemented by RemoteMetadataListener; RemoteMetadataTask calls it from onPostExecute.
 */
package com.sellarex.KicauBurungKolibri;

/** Receives a track's tags on the main thread, once; null when none could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
