/*
 * A Runnable that shows the track info dialog for an item whose tags could not be read. It removes
 * dialog 3 and ends the lookup, then opens dialog 2 with the item's title and description and the
 * tag and shoutcast fields empty.
 */
package com.sellarex.KicauBurungKolibri;

final class TrackInfoFailure implements Runnable
{
	final Audio200594 audio;
	final AudioItem item;

	TrackInfoFailure(Audio200594 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as when track info loads, except that every tag field is set to empty.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.resetTrackInfoDialogState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
