/*
 * Clears metadataTask and gettingTrackInfoItem on Audio514601 so no lookup counts as running,
 * removes dialog 3, sets artist, album, year and shoutcast to empty strings and the scroll to
 * zero, then marks showingTrackInfo and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {
    final Audio514601 outer;
    final AudioItem item;
    TrackInfoFallback(final Audio514601 outer_in, final AudioItem item_in) {
        outer = outer_in;
        item = item_in;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.gettingTrackInfoItem = null;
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
