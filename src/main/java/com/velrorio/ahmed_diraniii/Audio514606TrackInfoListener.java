package com.velrorio.ahmed_diraniii;

/**
 * Bound to one AudioItem; it fills the track info fields and then shows dialog 2.
 */
final class Audio514606TrackInfoListener implements com.velrorio.ahmed_diraniii.TrackInfoCallback {
    final com.velrorio.ahmed_diraniii.Audio514606 activity;
    final com.velrorio.ahmed_diraniii.AudioItem item;

    Audio514606TrackInfoListener(com.velrorio.ahmed_diraniii.Audio514606 activity, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are rebuilt.
        this.activity.removeDialog(3);
        this.activity.pendingTrackTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Dialog 2's views are filled from these fields in onPrepareDialog, run by showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
