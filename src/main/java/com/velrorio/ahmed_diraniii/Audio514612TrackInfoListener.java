/*
 * Callback that closes dialog 3, fills the outer object's track-info fields from the item and the
 * returned info, saves them and shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514612TrackInfoListener implements TrackInfoCallback {

	final Audio514612 outer;

	final AudioItem item;

	Audio514612TrackInfoListener(final Audio514612 paramOuter, final AudioItem paramItem) {
		item = paramItem;
		outer = paramOuter;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.removeDialog(3);

		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Saved only after every field and the showing flag are set, unlike the fallback, which
		// saves before filling.
		outer.saveTrackInfoState();
		outer.showDialog(2);
	}

}
