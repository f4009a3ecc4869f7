/*
 * Runnable that replaces dialog 3 with dialog 2 for one item. Only the item's title and
 * description are shown, and the other track-info fields are blank.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514619TrackInfoFallback implements Runnable {
	final Audio514619 activity;
	final AudioItem item;

	Audio514619TrackInfoFallback(Audio514619 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo.
		this.activity.removeDialog(3);
		// The activity's pending task and item fields are not touched on this path.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
