/*
 * Static lookups of player settings; the only one here, the stream type, is a constant.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;

/** The player's settings. */
class PodcastPreferences {

    /** The app plays every track as a stream; it offers no setting to change that. */
    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
