package com.velrorio.ahmed_diraniii;

/**
 * Shows the track info dialog with only the title and description; all other fields are blank.
 */
final class Audio514600TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio514600 activity;
	
	Audio514600TrackInfoFallback(Audio514600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingMetadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
