/*
 * Returned by AssetInfoTask.readTags and copied into the screen by RemoteMetadataListener.
 */
package com.sellarex.KicauBurungKolibri;

/** The tags of an audio file; a tag the file does not hold is null. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
