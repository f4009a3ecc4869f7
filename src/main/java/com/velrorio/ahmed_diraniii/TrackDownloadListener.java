package com.velrorio.ahmed_diraniii;

/**
 * Hands the result of a metadata fetch for one item back to outer, together with that item.
 */
final class TrackDownloadListener implements MetadataFetchTask.Callback {
    final Audio514601 outer;
    final AudioItem item;
    TrackDownloadListener(final Audio514601 outer_in, final AudioItem item_in) {
        outer = outer_in;
        item = item_in;
    }
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.onTrackDownloadResult(item, metadata);
    }
    @Override
    public final void onError(final String errorText, final int responseCode) {
        //only the result codes -3 and -1 keep the error text
        if ((responseCode == -3) || (responseCode == -1)) {
            // Any other code leaves the text stored earlier in lastBadHtml unchanged.
            outer.lastBadHtml = errorText;
        }
    }
}
