package com.velrorio.ahmed_diraniii;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio514610$18 implements Runnable {
	final Audio514610 audio;
	final AudioItem val$item;

	Audio514610$18(Audio514610 audio, AudioItem item) {
        this.audio = audio;
        val$item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Audio514610.clearTrackInfo(audio);
        Audio514610.prepareTrackInfo(audio);
        // These are set after clearTrackInfo, which would otherwise reset them.
        audio.trackInfoTitle = val$item.title;
        audio.trackInfoArtist = "" ;
        audio.trackInfoAlbum = "" ;
        audio.trackInfoYear = "" ;
        audio.trackInfoShoutcast = "" ;
        audio.trackInfoDescription = val$item.description;
        Audio514610.updateTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
