package com.sellarex.KicauBurungKolibri;

/**
 * Receives the outcome of a StreamMetadataTask for one item: a result goes to the owner's
 * showTrackInfo together with that item, and an error may record the failing stream URL on the
 * owner.
 */
final class Audio200563ResultListener implements StreamMetadataTask.ResultListener {

    final Audio200563 owner;
    final AudioItem item;

    Audio200563ResultListener(Audio200563 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaData result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 keep the stream URL on the owner as lastFailedStreamUrl; every other
        // error is dropped silently.
        if (code == -3 || code == -1) {
            owner.lastFailedStreamUrl = streamUrl;
        }
    }
}
