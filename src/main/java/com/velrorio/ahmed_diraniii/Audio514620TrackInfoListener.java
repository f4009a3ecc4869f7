/*
 * Callback for a finished track-info lookup. It clears the activity's pending task and item and
 * fills the track-info fields from the captured item and the result. Then it sets showingTrackInfo
 * and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514620TrackInfoListener implements TrackInfoCallback {

	final Audio514620	activity;

	final AudioItem	item;

	Audio514620TrackInfoListener(Audio514620 audio514620, AudioItem audioitem) {
		activity = audio514620;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. Missing track info falls back to empty
		// strings.
		activity.removeDialog(3);
		// The lookup is done, so its task and item references are dropped.
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared whether or not track info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
