package com.velrorio.ahmed_diraniii;

/**
 * Shows the track info dialog with only the title and description; all other fields are blank.
 */
final class Audio514600$18 implements Runnable {
	final AudioItem val$item;
	final Audio514600 this$0;
	
	Audio514600$18(Audio514600 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingMetadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
