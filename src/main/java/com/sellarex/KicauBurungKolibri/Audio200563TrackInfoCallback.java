package com.sellarex.KicauBurungKolibri;

/**
 * Receives the tags read for one item and shows them in the owner's track-info dialog. Title and
 * description always come from the item; artist, album and year come from the result. The labels
 * are refreshed before TRACK_INFO_DIALOG is opened.
 */
final class Audio200563TrackInfoCallback implements TrackInfoCallback {

    final Audio200563 owner;
    final AudioItem item;

    Audio200563TrackInfoCallback(Audio200563 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The progress dialog is removed before the track-info dialog is shown, so the two never
        // appear together.
        owner.removeDialog(Audio200563.PROGRESS_DIALOG);
        owner.endTrackInfoLookup();
        owner.infoTitle = this.item.title;
        // A null result blanks the fields so details from an earlier track do not linger.
        if (result != null) {
            // Single tags may still be null here, since readTags returns an info once any one of
            // the three is set.
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoYear = result.year;
            owner.infoShoutcast = "";
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoShoutcast = "";
        }
        owner.infoDescription = item.description;
        owner.updateTrackInfoLabels();
        // Set before showDialog so the track-info dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        // The dialog state is reset only after the fields are set and before the dialog is shown.
        owner.resetTrackInfoDialogState();
        owner.showDialog(Audio200563.TRACK_INFO_DIALOG);
    }
}
