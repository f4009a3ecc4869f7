package com.velrorio.ahmed_diraniii;

/**
 * Fills outer's track info fields for one item and shows dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class TrackInfoListener implements TrackInfoCallback {
    final Audio514601 outer;
    final AudioItem item;
    TrackInfoListener(final Audio514601 outer_in, final AudioItem item_in) {
        outer = outer_in;
        item = item_in;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked even when info was found, so text from an earlier track does not
        // remain.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setAlbumArt();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoTextViews();
        outer.showDialog(2);
    }
}
