/*
 * Callback for a finished track-info lookup on one item. It closes dialog 3, drops the activity's
 * references to the lookup and copies the item and any fetched artist, album and year into the
 * track-info fields. Then it opens dialog 2.
 */
package com.velrorio.ahmed_diraniii;

final  class Audio514618TrackInfoListener implements TrackInfoCallback
{

    final  Audio514618 activity;
    final  AudioItem item;

     Audio514618TrackInfoListener( final Audio514618 act, final AudioItem itm )
    {
        activity = act;
        item = itm;
    }

    @Override
    public final  void onTrackInfo( final TrackInfo trackInfo )
    {
        activity.removeDialog( 3 );
        // Both references to the finished lookup are cleared before any field is filled.
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if ( trackInfo != null )
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag and every field are set before showDialog(2), which comes last.
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );

    }
}
