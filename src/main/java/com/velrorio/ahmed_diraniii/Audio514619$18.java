package com.velrorio.ahmed_diraniii;

final class Audio514619$18 implements Runnable {
	final Audio514619 this$0;
	final AudioItem val$item;

	Audio514619$18(Audio514619 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
