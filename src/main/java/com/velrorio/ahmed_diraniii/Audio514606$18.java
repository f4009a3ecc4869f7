package com.velrorio.ahmed_diraniii;

final class Audio514606$18 implements Runnable {
    final com.velrorio.ahmed_diraniii.Audio514606 this$0;
    final com.velrorio.ahmed_diraniii.AudioItem val$a;

    Audio514606$18(com.velrorio.ahmed_diraniii.Audio514606 r1, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.this$0 = r1;
        this.val$a = audioItem;
    }

    /**
     * Opens dialog 2 with only the item's title and description; all other fields are empty.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
