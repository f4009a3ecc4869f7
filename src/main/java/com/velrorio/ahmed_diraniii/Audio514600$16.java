package com.velrorio.ahmed_diraniii;

/**
 * Bound to a single item, so the metadata is shown against the item that was requested.
 */
final class Audio514600$16 implements MetadataFetchTask.Callback {
	final AudioItem val$item;
	final Audio514600 this$0;
	
	Audio514600$16(Audio514600 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		this$0.showTrackInfo(val$item, meta);
	}
	
	@Override
	public final void onError(String badHtmlString, int errorCode) {
		// Only error codes -3 and -1 keep the bad HTML; every other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		} else {
			this$0.lastBadHtml = badHtmlString;
			return;
		}
	}
}
