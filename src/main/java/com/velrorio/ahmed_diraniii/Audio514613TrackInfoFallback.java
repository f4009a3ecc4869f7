/*
 * Runnable that closes dialog 3 and opens dialog 2 with the item's own title and description. It
 * blanks artist, album, year and shoutcast and scrolls back to the top.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514613TrackInfoFallback implements Runnable {
    final Audio514613 activity;
    final AudioItem item;

    Audio514613TrackInfoFallback(Audio514613 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = this.item.title;
        // These are empty strings rather than null, as in the listener when no info arrives.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
