/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then closes dialog 3 and shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

/**
 * Produces the same display as a null result in TrackInfoResultHandler.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final
    Audio514609 owner;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio514609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Runnable implementation
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing the task and item marks the lookup finished, and the scroll position resets for
        // the new dialog.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
