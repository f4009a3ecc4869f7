/*
 * Passes fetched metadata for one AudioItem on to the activity's showTrackInfo; on error it keeps
 * the page text in lastBadHtml only for status codes -3 and -1, and ignores all other codes.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514608TrackMetadataListener implements MetadataFetchTask.Callback {
    final Audio514608 activity;
    final AudioItem item;

    Audio514608TrackMetadataListener(Audio514608 audio514608, AudioItem audioItem) {
        activity = audio514608;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String pageText, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = pageText;
        }
    }
}
