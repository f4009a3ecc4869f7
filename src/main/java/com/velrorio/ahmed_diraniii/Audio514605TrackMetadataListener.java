/*
 * MetadataFetchTask callback: metadata goes with the item to showTrackInfo; for error codes -1 and
 * -3 the page title is kept in lastBadPage, and other codes are ignored.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514605TrackMetadataListener implements MetadataFetchTask.Callback {
	final Audio514605 outer;
	final AudioItem item;

	Audio514605TrackMetadataListener(Audio514605 mainaudio, AudioItem item) {
		outer = mainaudio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		outer.showTrackInfo(this.item, md);
	}

	@Override
	public final void onError(String pageTitle, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				outer.lastBadPage = pageTitle;
				break;
		}
	}
}
