package com.sellarex.KicauBurungKolibri;

/**
 * Reports StreamMetadataTask results back to the owning activity for one item.
 */
final class Audio200575ResultListener implements StreamMetadataTask.ResultListener {
    final Audio200575 owner;
    final AudioItem item;

    Audio200575ResultListener(Audio200575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Result handler
     *
     * @param mediaData mediaData
     */
    @Override
    public final void onResult(MediaData mediaData) {
        owner.showTrackInfo(item, mediaData);
    }

    /**
     * Error handler
     *
     * @param streamUrl the URL of the stream whose status could not be read
     * @param errorCode the failure code
     */
    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only these two codes keep the stream URL in the owner. Every other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastFailedStreamUrl = streamUrl;
        }
    }
}
