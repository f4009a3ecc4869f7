/*
 * The track-info callback for Audio514619. It closes dialog 3 and drops the pending task and item.
 * It fills title and description from the item and artist, album and year from the result, then
 * opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514619TrackInfoListener implements TrackInfoCallback {
    final Audio514619 activity;
    final AudioItem item;

    Audio514619TrackInfoListener(Audio514619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is blanked here whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
