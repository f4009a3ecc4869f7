/*
 * Callback for a metadata fetch: a response goes with its item to showTrackInfo, and an error may
 * keep the raw text.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514612TrackMetadataListener implements MetadataFetchTask.Callback {

	final Audio514612 outer;

	final AudioItem item;

	Audio514612TrackMetadataListener(final Audio514612 paramOuter, final AudioItem paramItem) {
		item = paramItem;
		outer = paramOuter;
	}

	@Override
	public final void onMetadata(final TrackMetadata response) {
		outer.showTrackInfo(item, response);
	}

	@Override
	public final void onError(final String json, final int errorCode) {
		// Only these error codes keep the response text
		if (-3 == errorCode || -1 == errorCode) {
			// Any other error code leaves lastBadHtml holding its earlier value.
			outer.lastBadHtml = json;
		}
	}

}
