package com.sellarex.KicauBurungKolibri;

final class Audio200594$18 implements Runnable
{
	final Audio200594 audio;
	final AudioItem item;

	Audio200594$18(Audio200594 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as when track info loads, except that every tag field is set to empty.
		audio.removeDialog(3);
		Audio200594.access$5300(audio);
		Audio200594.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio200594.access$5100(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
