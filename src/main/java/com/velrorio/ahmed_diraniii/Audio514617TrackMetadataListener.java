/*
 * Passes fetched metadata for one item to the screen's showTrackInfo; on error it keeps the html
 * only for codes -3 and -1 and ignores any other code.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514617TrackMetadataListener implements MetadataFetchTask.Callback {
    final Audio514617 audio;
    final AudioItem item;

    Audio514617TrackMetadataListener(Audio514617 audio, AudioItem item)  {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        if (error != -3 && error != -1) {
            return;
        }
        audio.lastBadHtml = html;
    }
}
