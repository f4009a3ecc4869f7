/*
 * Hands the result of a metadata fetch for one AudioItem back to Audio514620: metadata goes to
 * showTrackInfo, error codes -3 and -1 store the HTML in lastBadHtml, and other error codes are
 * ignored.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514620TrackMetadataListener implements MetadataFetchTask.Callback {

	final Audio514620	activity;

	final AudioItem	item;

	Audio514620TrackMetadataListener(Audio514620 audio514620, AudioItem audioitem) {
		activity = audio514620;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			case -3: 
			case -1: 
				activity.lastBadHtml = html;
				break;
		}
	}
}
