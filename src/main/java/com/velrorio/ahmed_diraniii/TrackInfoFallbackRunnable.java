package com.velrorio.ahmed_diraniii;

/**
 * Produces the same display as a null result in TrackInfoResultHandler. Here, though,
 * prepareTrackInfoDialog runs before the fields are set.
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
        owner.clearTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
