/*
 * Runnable that closes dialog 3 and opens dialog 2 with track info taken from the AudioItem alone:
 * its title and description, with artist, album, year and shoutcast left empty.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514610TrackInfoFallback implements Runnable {
	final Audio514610 audio;
	final AudioItem item;

	Audio514610TrackInfoFallback(Audio514610 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        // Clearing the task and pending item marks the fetch as finished before dialog 2 opens.
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "" ;
        audio.trackInfoAlbum = "" ;
        audio.trackInfoYear = "" ;
        audio.trackInfoShoutcast = "" ;
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
