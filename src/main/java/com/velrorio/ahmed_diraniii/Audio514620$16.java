package com.velrorio.ahmed_diraniii;

final class Audio514620$16 implements MetadataFetchTask.Callback {

	final Audio514620	this$0;

	final AudioItem	val$a;

	Audio514620$16(Audio514620 audio514620, AudioItem audioitem) {
		this$0 = audio514620;
		val$a = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		this$0.showTrackInfo(val$a, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML on the activity; any other error code is ignored.
		switch (errorCode)
		{
			case -3: 
			case -1: 
				this$0.lastBadHtml = html;
				break;
		}
	}
}
