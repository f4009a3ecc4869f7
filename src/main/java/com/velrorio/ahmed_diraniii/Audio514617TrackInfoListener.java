/*
 * Callback that closes dialog 3 and clears the screen's pending task and item. It fills the
 * track-info fields from the item and the received info, then opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514617TrackInfoListener implements TrackInfoCallback {
    final Audio514617 audio;
    final AudioItem item;

    Audio514617TrackInfoListener(Audio514617 audio, AudioItem item)  {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;

        // A null info still opens dialog 2, with empty artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
