package com.velrorio.ahmed_diraniii;

final class Audio514620$18 implements Runnable {

	final Audio514620	this$0;

	final AudioItem	val$a;

	Audio514620$18(Audio514620 audio514620, AudioItem audioitem) {
		this$0 = audio514620;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
