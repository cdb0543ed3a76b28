/*
 * Holds the listener counts, bitrate, status and title parsed from a SHOUTcast status page, with
 * one shared empty instance for an unreadable status.
 */
package com.sellarex.KicauBurungKolibri;

/** What a SHOUTcast server's status page tells of its stream. */
class MediaData {

    /** Handed on when a stream's status could not be read; the screens compare it by reference. */
    private static final MediaData EMPTY = new MediaData("");

    /** 0 when the stream is offline. */
    int status;
    /**
     * The counts and bitrate default to 0 until set.
     */
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    MediaData(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static MediaData empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
