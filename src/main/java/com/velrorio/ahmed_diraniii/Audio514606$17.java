package com.velrorio.ahmed_diraniii;

/**
 * Bound to one AudioItem; it fills the track info fields and then shows dialog 2.
 */
final class Audio514606$17 implements com.velrorio.ahmed_diraniii.TrackInfoCallback {
    final com.velrorio.ahmed_diraniii.Audio514606 this$0;
    final com.velrorio.ahmed_diraniii.AudioItem val$a;

    Audio514606$17(com.velrorio.ahmed_diraniii.Audio514606 r1, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.this$0 = r1;
        this.val$a = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are rebuilt.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Dialog 2's views are filled from these fields in onPrepareDialog, run by showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
