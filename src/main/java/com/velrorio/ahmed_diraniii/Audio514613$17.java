package com.velrorio.ahmed_diraniii;

final class Audio514613$17 implements TrackInfoCallback {
    final Audio514613 this$0;
    final AudioItem item;

    Audio514613$17(Audio514613 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // removeDialog() drops dialog 3 so it is rebuilt, not reused, when shown again.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with blank artist, album and year.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Always cleared, since this callback carries no value for it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog is built with the track fields already filled.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
