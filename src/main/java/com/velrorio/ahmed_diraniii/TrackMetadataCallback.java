package com.velrorio.ahmed_diraniii;

/**
 * Carries the item the metadata was requested for, so the result is shown against that item.
 */
final class TrackMetadataCallback implements MetadataFetchTask.Callback {
    final AudioItem item;
    final Audio514603 priv;

    TrackMetadataCallback(Audio514603 priv, AudioItem item) {
        this.priv = priv;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmeta) {
        this.priv.showTrackMetadata(this.item, trackmeta);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // only status codes -3 and -1 carry the response body
        if (statusCode == -3 || statusCode == -1) {
            // Kept on the activity for later use. Other codes drop the body.
            this.priv.lastBadHtml = badHtml;
        }
    }
}
