package com.sellarex.KicauBurungKolibri;

/**
 * Shows the track info dialog with blank artist, album and year, using only the item's own title
 * and description.
 */
final class Audio200575ShowInfoRunnable implements Runnable {
    final Audio200575 owner;
    final AudioItem item;

    Audio200575ShowInfoRunnable(Audio200575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio200575.DIALOG_LOADING_TRACK_INFO);
        owner.endTrackInfoLookup();
        owner.resetTrackInfoDialogState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields must all be set before the labels are refreshed and the dialog is shown.
        owner.updateTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio200575.DIALOG_TRACK_INFO);
    }
}
