/*
 * Receives a TrackInfo result for one AudioItem and shows it in Audio514603's track-info dialog,
 * first clearing the pending metadata task and item. Title and description always come from the
 * item. Artist, album and year come from the result, or become empty strings when it is null.
 */
package com.velrorio.ahmed_diraniii;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio514603 priv;

    TrackInfoDialogCallback(Audio514603 tab, AudioItem audioItem) {
        this.priv = tab;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.priv.removeDialog(3);
        this.priv.metadataTask = null;
        this.priv.gettingTrackInfoItem = null;
        this.priv.trackInfoTitle = this.item.title;
        if (result != null) {
            this.priv.trackInfoArtist = result.artist;
            this.priv.trackInfoAlbum = result.album;
            this.priv.trackInfoYear = result.year;
        } else {
            this.priv.trackInfoArtist = "";
            this.priv.trackInfoAlbum = "";
            this.priv.trackInfoYear = "";
        }
        // Shoutcast text is blanked whether or not a result arrived.
        this.priv.trackInfoShoutcast = "";
        this.priv.trackInfoDescription = this.item.description;
        // Fields are set before showDialog, so it opens with the new values.
        this.priv.trackInfoScrollY = 0;
        this.priv.showingTrackInfo = true;
        this.priv.showDialog(2);
    }
}
