package com.sellarex.KicauBurungKolibri;

/**
 * Shows the track-info dialog for an item without reading any tags. It closes the progress dialog,
 * ends the lookup and resets the dialog state, then takes the title and description from the item,
 * blanks artist, album, year and shoutcast, refreshes the labels and opens the dialog in
 * track-info mode.
 */
final class Audio200563ShowInfoRunnable implements Runnable {

    final Audio200563 owner;
    final AudioItem item;

    Audio200563ShowInfoRunnable(Audio200563 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio200563.PROGRESS_DIALOG);
        owner.endTrackInfoLookup();
        owner.resetTrackInfoDialogState();
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio200563.TRACK_INFO_DIALOG);
    }
}
