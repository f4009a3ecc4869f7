/*
 * Passes fetched track metadata to the activity for display. On error codes -1 and -3 it stores
 * the returned HTML on the activity.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514619TrackMetadataListener implements MetadataFetchTask.Callback {
    final Audio514619 activity;
    final AudioItem item;

    Audio514619TrackMetadataListener(Audio514619 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Code -2 and any unlisted code return without storing anything.
        switch(errorCode) {
            case -3:
                break;
            case -2:
            default:
                return;
            case -1:
                break;
        }

        this.activity.lastBadHtml = html;
    }
}
