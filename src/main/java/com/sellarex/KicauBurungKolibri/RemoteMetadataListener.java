/*
 * Receives the tags a RemoteMetadataTask read for one captured item. It fills the Audio200594
 * screen's track info fields from that item and the tags, refreshes the labels and opens dialog 2
 * after removing dialog 3. TrackInfoFailure runs the same steps with no tags at all.
 */
package com.sellarex.KicauBurungKolibri;

final class RemoteMetadataListener implements TrackInfoCallback
{
	final Audio200594 audio;
	final AudioItem item;

	RemoteMetadataListener(Audio200594 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The fields are filled before showDialog(2) so that the dialog reads current values. A
		// null trackInfo gives empty strings rather than nulls.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialogState();
		audio.showDialog(2);
	}
}
