package com.velrorio.ahmed_diraniii;

/**
 * Bound to one AudioItem; fetched metadata is shown for that item.
 */
final class Audio514606$16 implements com.velrorio.ahmed_diraniii.MetadataFetchTask.Callback {
    final com.velrorio.ahmed_diraniii.Audio514606 this$0;
    final com.velrorio.ahmed_diraniii.AudioItem val$a;

    Audio514606$16(com.velrorio.ahmed_diraniii.Audio514606 r1, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.this$0 = r1;
        this.val$a = audioItem;
    }

    public final void onMetadata(com.velrorio.ahmed_diraniii.TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$a, trackMetadata);
    }

    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; other errors are
        // dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
