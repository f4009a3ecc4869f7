/*
 * Runnable that removes dialog 3, fills Audio514605's track-info fields from the AudioItem's title
 * and description alone, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514605TrackInfoFallback implements Runnable {
	final Audio514605 outer;
	final AudioItem item;

	Audio514605TrackInfoFallback(Audio514605 mainaudio, AudioItem audioItem) {
		outer = mainaudio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
