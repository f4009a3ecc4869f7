/*
 * Passes one audio item's metadata fetch results to the activity: metadata goes to showTrackInfo
 * with that item, and error text is kept only for two codes.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514613TrackMetadataListener implements MetadataFetchTask.Callback {
    final Audio514613 activity;
    final AudioItem item;

    Audio514613TrackMetadataListener(Audio514613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String text, int which) {
        // Only codes -3 and -1 store their text; any other code is ignored.
        if (which != -3 && which != -1) {
            return;
        }

        activity.lastBadHtml = text;
    }
}
