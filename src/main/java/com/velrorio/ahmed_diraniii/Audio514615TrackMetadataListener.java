/*
 * Metadata callback for Audio514615 that passes each result straight to showTrackInfo with its
 * item.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514615TrackMetadataListener implements MetadataFetchTask.Callback {
    final Audio514615 audio;
    final AudioItem item;

    Audio514615TrackMetadataListener(Audio514615 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String content, int responseCode)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml; other errors are ignored,
        // and no dialog changes.
        switch(responseCode) {
        case -3:
        case -1:
            audio.lastBadHtml = content;
            break;
        default:
        	break;
        }
    }
}
