package com.velrorio.ahmed_diraniii;

final class Audio514606TrackInfoFallback implements Runnable {
    final com.velrorio.ahmed_diraniii.Audio514606 activity;
    final com.velrorio.ahmed_diraniii.AudioItem item;

    Audio514606TrackInfoFallback(com.velrorio.ahmed_diraniii.Audio514606 activity, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Opens dialog 2 with only the item's title and description; all other fields are empty.
     */
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
