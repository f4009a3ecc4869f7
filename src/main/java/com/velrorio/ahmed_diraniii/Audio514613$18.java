package com.velrorio.ahmed_diraniii;

final class Audio514613$18 implements Runnable {
    final Audio514613 this$0;
    final AudioItem item;

    Audio514613$18(Audio514613 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    /**
     * Fallback for when no track info arrives: title and description come from the item, and every
     * other field is blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
