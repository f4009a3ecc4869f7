/*
 * Callback that receives track info for one AudioItem, clears the activity's pending lookup
 * fields, copies the result into the activity's track-info fields and then shows dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514608TrackInfoListener implements TrackInfoCallback {
    final Audio514608 activity;
    final AudioItem item;

    Audio514608TrackInfoListener(Audio514608 audio514608, AudioItem audioItem) {
        activity = audio514608;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // A null result is treated like the fallback: artist, album and year become empty strings,
        // while the title and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Dialog 2 is shown last; its onPrepareDialog fills the views from these fields.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
