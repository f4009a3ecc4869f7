package com.velrorio.ahmed_diraniii;

final class Audio514608$17 implements TrackInfoCallback {
    final Audio514608 activity;
    final AudioItem val$item;

    Audio514608$17(Audio514608 audio514608, AudioItem audioItem) {
        activity = audio514608;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and description always come from the item. Artist, album and year fall back to
        // empty strings when trackInfo is null.
        activity.removeDialog(3);
        Audio514608.resetTrackInfoState(activity);
        activity.trackInfoTitle = val$item.title;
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
        activity.trackInfoDescription = val$item.description;
        // The fields are filled before showingTrackInfo is set and the views are refreshed. Dialog
        // 2 is shown last.
        Audio514608.populateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio514608.refreshTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
