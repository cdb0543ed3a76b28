package com.sellarex.KicauBurungKolibri;

final class Audio200594$17 implements TrackInfoCallback
{
	final Audio200594 audio;
	final AudioItem item;

	Audio200594$17(Audio200594 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// The fields are filled before showDialog(2) so that the dialog reads current values. A
		// null trackInfo gives empty strings rather than nulls.
		audio.removeDialog(3);
		Audio200594.access$5300(audio);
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
		String trackInfoShoutcast = "";
		audio.trackInfoShoutcast = trackInfoShoutcast;
		audio.trackInfoDescription = item.description;
		Audio200594.access$5100(audio);
		audio.showTrackInfo = true;
		Audio200594.access$5500(audio);
		audio.showDialog(2);
	}
}
