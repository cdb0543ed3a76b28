/*
 * Bridges a StreamMetadataTask to the Audio200594 screen for one item. On a failed read the task
 * calls onError first, so lastFailedStreamUrl is set before showTrackInfo gets the empty result.
 * Both codes that task uses, -1 and -3, are recorded.
 */
package com.sellarex.KicauBurungKolibri;

/**
 * Receives the loaded track info result for an audio item
 * and passes it on together with the audio item.
 */
final class StreamMetadataListener implements StreamMetadataTask.ResultListener
{
	final Audio200594 audio;
	final AudioItem item;

	StreamMetadataListener(Audio200594 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(MediaData trackInfoResult)
	{
		// Forwards the result together with the item captured when this listener was built.
		audio.showTrackInfo(item, trackInfoResult);
	}

	/**
	 * For error codes -3 and -1, remember the given stream url.
	 */
	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Any other error code leaves lastFailedStreamUrl unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastFailedStreamUrl = streamUrl;
		}
	}
}
