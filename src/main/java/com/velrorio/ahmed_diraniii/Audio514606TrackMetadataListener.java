package com.velrorio.ahmed_diraniii;

/**
 * Bound to one AudioItem; fetched metadata is shown for that item.
 */
final class Audio514606TrackMetadataListener implements com.velrorio.ahmed_diraniii.MetadataFetchTask.Callback {
    final com.velrorio.ahmed_diraniii.Audio514606 activity;
    final com.velrorio.ahmed_diraniii.AudioItem item;

    Audio514606TrackMetadataListener(com.velrorio.ahmed_diraniii.Audio514606 activity, com.velrorio.ahmed_diraniii.AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    public final void onMetadata(com.velrorio.ahmed_diraniii.TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml; other errors are
        // dropped.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
