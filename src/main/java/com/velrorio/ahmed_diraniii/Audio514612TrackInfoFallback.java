/*
 * Runnable that fills the outer object's track-info fields from the item alone, with artist,
 * album, year and shoutcast set to empty strings, then shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514612TrackInfoFallback implements Runnable {

	final Audio514612 outer;

	final AudioItem item;

	Audio514612TrackInfoFallback(final Audio514612 paramOuter, final AudioItem paramItem) {
		item = paramItem;
		outer = paramOuter;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.clearTrackInfoState();
		// Saved right after clearing, before the item's title and description are set.
		outer.saveTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
