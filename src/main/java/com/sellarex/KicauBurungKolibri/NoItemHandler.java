/*
 * Runs when track info could not be fetched: it dismisses the Audio200594 screen's dialog 3 and
 * shows a long toast saying so.
 */
package com.sellarex.KicauBurungKolibri;

import android.widget.Toast;

final class NoItemHandler implements Runnable
{
	final Audio200594 audio;

	NoItemHandler(Audio200594 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is removed; no track info fields change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
