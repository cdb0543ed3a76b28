package com.sellarex.KicauBurungKolibri;

/**
 * Fills in the track info values from the obtained info and shows the track info dialog
 */
final class Audio200575TrackInfoCallback implements TrackInfoCallback {
    /**
     * Fills the owner's track info fields for one item, then shows the track info dialog.
     */
    final Audio200575 owner;
    final AudioItem item;     // Item which needs info

    Audio200575TrackInfoCallback(Audio200575 audio200575, AudioItem audioItem) {
        owner = audio200575;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio200575.DIALOG_LOADING_TRACK_INFO);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;
        // Set values to be shared on dialog/share etc
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Show dialog
        owner.updateTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialogState();
        owner.showDialog(Audio200575.DIALOG_TRACK_INFO);
    }
}
