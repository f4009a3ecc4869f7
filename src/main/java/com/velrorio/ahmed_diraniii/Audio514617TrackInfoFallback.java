/*
 * Runnable that shows track info for an item without metadata: title and description come from the
 * item, every other field is blank, the scroll is reset, and dialog 3 is replaced by dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514617TrackInfoFallback implements Runnable {
    final Audio514617 audio;
    final AudioItem item;

    Audio514617TrackInfoFallback(Audio514617 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
