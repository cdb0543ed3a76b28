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
     * @param responseText response
     * @param statusCode   code
     */
    @Override
    public final void onError(String responseText, int statusCode) {
        // Only these two codes keep the response text in the owner. Every other error is ignored.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = responseText;
        }
    }
}
