/*
 * Runnable that closes dialog 3, fills the given screen's track-info fields from the item's title
 * and description alone, clears the other info fields, resets the scroll and opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514615TrackInfoFallback implements Runnable {
    final Audio514615 audio;
    final AudioItem item;
    
    Audio514615TrackInfoFallback(Audio514615 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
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
