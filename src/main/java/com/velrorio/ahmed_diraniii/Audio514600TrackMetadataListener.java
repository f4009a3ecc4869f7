/*
 * Passes a metadata fetch's result for one audio item to the owning activity, and keeps the bad
 * HTML string only when the error code is -3 or -1.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514600TrackMetadataListener implements MetadataFetchTask.Callback {
	final AudioItem item;
	final Audio514600 activity;
	
	Audio514600TrackMetadataListener(Audio514600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		activity.showTrackInfo(item, meta);
	}
	
	@Override
	public final void onError(String badHtmlString, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		} else {
			activity.lastBadHtml = badHtmlString;
			return;
		}
	}
}
