package com.velrorio.ahmed_diraniii;

final class Audio514619$17 implements TrackInfoCallback {
    final Audio514619 this$0;
    final AudioItem val$item;

    Audio514619$17(Audio514619 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no info, the fields are blanked so dialog 2 shows no values left over from an
        // earlier item.
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Always cleared on this path, whatever info holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
