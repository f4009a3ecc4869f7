/*
 * Runnable that swaps dialog 3 for dialog 2 for one item. Only its title and description are
 * filled, and every other track-info field is an empty string.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514620TrackInfoFallback implements Runnable {

	final Audio514620	activity;

	final AudioItem	item;

	Audio514620TrackInfoFallback(Audio514620 audio514620, AudioItem audioitem) {
		activity = audio514620;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resetting the offset to 0 keeps a value from an earlier item from staying.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
