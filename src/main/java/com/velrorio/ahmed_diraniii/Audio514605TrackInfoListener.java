/*
 * TrackInfoCallback that removes dialog 3, clears the activity's pending track-info task and item,
 * copies the item's title and description, and shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514605TrackInfoListener implements TrackInfoCallback {
	final Audio514605 outer;
	final AudioItem item;

	Audio514605TrackInfoListener( Audio514605 mainaudio, AudioItem item) {
		outer =  mainaudio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings instead of null.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
