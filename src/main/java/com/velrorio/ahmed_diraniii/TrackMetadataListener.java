/*
 * Routes metadata fetch results to the owner: metadata goes to showTrackInfo with the item, and
 * errors are dropped except codes -3 and -1, whose HTML is kept in lastBadHtml.
 */
package com.velrorio.ahmed_diraniii;

final class TrackMetadataListener implements MetadataFetchTask.Callback {

    final Audio514609 owner;

    final
    AudioItem item;

    TrackMetadataListener(Audio514609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // MetadataFetchTask.Callback implementation

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    // MetadataFetchTask.Callback implementation
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
