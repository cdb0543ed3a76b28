/*
 * Runs the retriever in doInBackground and delivers its TrackInfo, or null, to the callback from
 * onPostExecute, once per execution.
 */
package com.sellarex.KicauBurungKolibri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a remote URL. */
class RemoteMetadataTask extends LoadTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that reads a network URL rather than a local path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after the return too, so the retriever is released on both paths.
            AssetInfoTask.close(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
