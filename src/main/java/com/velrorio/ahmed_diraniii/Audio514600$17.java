package com.velrorio.ahmed_diraniii;

/**
 * Swaps the loading dialog (id 3) for the track info dialog (id 2).
 */
final class Audio514600$17 implements TrackInfoCallback {
	final AudioItem val$item;
	final Audio514600 this$0;
	
	Audio514600$17(Audio514600 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopLoadingAnimation();
		this$0.trackInfoTitle = val$item.title;
		
		// A null result leaves the fields as empty strings, never null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.ensureTrackInfoDialog();
		// The flag is set before showDialog so the dialog is built with it already true.
		this$0.showingTrackInfo = true;
		this$0.startLoadingAnimation();
		this$0.showDialog(2);
	}
}
