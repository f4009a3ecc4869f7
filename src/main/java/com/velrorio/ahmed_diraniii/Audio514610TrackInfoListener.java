/*
 * Callback that receives fetched TrackInfo for one AudioItem, fills the Audio514610 track info
 * fields from it, then removes dialog 3 and shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514610TrackInfoListener implements TrackInfoCallback {
	final Audio514610 audio;
	final AudioItem item;

	Audio514610TrackInfoListener(Audio514610 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        // The fetch is no longer pending, and new info opens scrolled to the top.
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoScrollY = 0;
        // Title and description always come from the item, not from the fetched info.
        audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, the same values the fallback
		// runnable sets.
		if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
		} else {
            audio.trackInfoArtist = "" ;
            audio.trackInfoAlbum = "" ;
            audio.trackInfoYear = "" ;
		}
        // Shoutcast is empty on both paths.
        audio.trackInfoShoutcast = "" ;
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
