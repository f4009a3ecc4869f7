package com.velrorio.ahmed_diraniii;

final class Audio514619$16 implements MetadataFetchTask.Callback {
    final Audio514619 this$0;
    final AudioItem val$item;

    Audio514619$16(Audio514619 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Hands both the captured item and the fetched metadata to the activity.
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the HTML. -2 and any other code return without storing it.
        switch(errorCode) {
            case -3:
                break;
            case -2:
            default:
                return;
            case -1:
                break;
        }

        this.this$0.lastBadHtml = html;
    }
}
