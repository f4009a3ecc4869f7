/*
 * Runnable that fills Audio514603's track-info fields from the AudioItem alone. It keeps the title
 * and description, blanks artist, album, year and Shoutcast text, resets the scroll to the top,
 * then replaces dialog 3 with dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514603TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio514603 priv;

    Audio514603TrackInfoFallback(Audio514603 priv, AudioItem item) {
        this.priv = priv;
        this.item = item;
    }

    @Override
    public final void run() {
        this.priv.removeDialog(3);
        this.priv.trackInfoTitle = this.item.title;
        this.priv.trackInfoArtist = "";
        this.priv.trackInfoAlbum = "";
        this.priv.trackInfoYear = "";
        this.priv.trackInfoShoutcast = "";
        this.priv.trackInfoDescription = this.item.description;
        this.priv.trackInfoScrollY = 0;
        this.priv.showingTrackInfo = true;
        this.priv.showDialog(2);
    }
}
