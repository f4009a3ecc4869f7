/*
 * Runnable that opens dialog 2 on Audio514602 using only the item's title and description,
 * clearing the other track info fields and scrolling to the top. Clearing trackInfoTask and
 * pendingTrack first marks no lookup as in progress.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514602TrackInfoFallback implements Runnable {
    final Audio514602 outer;
    final AudioItem item;
    Audio514602TrackInfoFallback(final Audio514602 outer_in, final AudioItem item_in) {
        outer = outer_in;
        item = item_in;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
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
