/*
 * Metadata callback bound to one AudioItem; a result is passed together with that item to
 * showTrackInfo.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514610TrackMetadataListener implements MetadataFetchTask.Callback {
	final Audio514610 audio;
	final AudioItem item;

	Audio514610TrackMetadataListener(Audio514610 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata) ;
	}

	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only response codes -3 and -1 keep the error message in lastBadHtml; all other errors
		// are dropped.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = errorMessage;
		}
	}

}
