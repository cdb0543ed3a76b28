package com.sellarex.KicauBurungKolibri;

/**
 * Fills the owner's track info fields for one item from the obtained info, then shows the track
 * info dialog.
 */
final class Audio200575TrackInfoCallback implements TrackInfoCallback {
    final Audio200575 owner;
    final AudioItem item;     // Item which needs info

    Audio200575TrackInfoCallback(Audio200575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio200575.DIALOG_LOADING_TRACK_INFO);
        owner.endTrackInfoLookup();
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
