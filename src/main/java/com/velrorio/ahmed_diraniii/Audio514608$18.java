package com.velrorio.ahmed_diraniii;

final class Audio514608$18 implements Runnable {
    final Audio514608 activity;
    final AudioItem val$item;

    Audio514608$18(Audio514608 audio514608, AudioItem audioItem) {
        activity = audio514608;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio514608.resetTrackInfoState(activity);
        // The views are refreshed right after the reset, before the item's values are assigned.
        // The fields are then filled from the title and description only.
        Audio514608.refreshTrackInfoViews(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio514608.populateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
