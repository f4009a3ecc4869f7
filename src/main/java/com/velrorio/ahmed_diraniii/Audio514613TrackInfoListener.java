/*
 * Callback for a track-info lookup. It closes dialog 3 and clears the activity's task and
 * pending-item references. It then copies title and description from the item and artist, album
 * and year from the result, and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514613TrackInfoListener implements TrackInfoCallback {
    final Audio514613 activity;
    final AudioItem item;

    Audio514613TrackInfoListener(Audio514613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = this.item.title;
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
