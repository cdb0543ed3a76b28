/*
 * Reads the artist, album and year tags of an asset track off the main thread. doInBackground
 * opens the descriptor in a MediaMetadataRetriever, readTags builds the TrackInfo, and
 * onPostExecute hands the result, which may be null, to the callback. The retriever and the
 * descriptor are closed whether reading succeeds or throws.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length mark where the asset's
            // bytes lie inside the file it points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives a null result, the same as a track with no
            // tags.
            return null;
        } finally {
            close(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // The descriptor is gone already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** Artist, album and year of the retriever's source; null when it holds none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough: a track with only a year gives an info with null artist and album.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void close(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
