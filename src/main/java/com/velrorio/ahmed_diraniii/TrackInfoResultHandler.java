/*
 * Callback that ends a track-info lookup: it closes dialog 3, clears the owner's pending task and
 * item, and copies title and description from the item and artist, album and year from the result.
 * It then shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class TrackInfoResultHandler implements TrackInfoCallback {

    final Audio514609 owner;

    final
    AudioItem item;

    TrackInfoResultHandler(Audio514609 owner,
                                       AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // TrackInfoCallback implementation
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            // A null result leaves artist, album and year empty rather than null.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields must be set before showDialog(2): its onPrepareDialog reads them.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
