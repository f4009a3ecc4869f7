/*
 * Track-info callback that clears the pending request, fills Audio514615's track-info fields, and
 * swaps dialog 3 for dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final class Audio514615TrackInfoListener implements TrackInfoCallback {
    final Audio514615 audio;
    final AudioItem item;
    
    Audio514615TrackInfoListener(Audio514615 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (trackinfo != null) {
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.trackInfoYear = trackinfo.year;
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
