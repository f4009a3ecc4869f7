/*
 * Runnable that clears the activity's pending metadata lookup and opens dialog 2 for one
 * AudioItem, filling only the title and description from the item and setting artist, album, year
 * and shoutcast to empty strings.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514608TrackInfoFallback implements Runnable {
    final Audio514608 activity;
    final AudioItem item;

    Audio514608TrackInfoFallback(Audio514608 audio514608, AudioItem audioItem) {
        activity = audio514608;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
        // The fields are filled from the title and description only.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
