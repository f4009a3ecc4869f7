package com.velrorio.ahmed_diraniii;

/**
 * Swaps the loading dialog (id 3) for the track info dialog (id 2).
 */
final class Audio514600TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio514600 activity;
	
	Audio514600TrackInfoListener(Audio514600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingMetadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		
		// A null result leaves the fields as empty strings, never null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog so the dialog is built with it already true.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
