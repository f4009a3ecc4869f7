package com.velrorio.ahmed_diraniii;

final  class Audio514618$17 implements TrackInfoCallback
{

    final  Audio514618 activity;
    final  AudioItem item;

     Audio514618$17( final Audio514618 act, final AudioItem itm )
    {
        activity = act;
        item = itm;
    }

    @Override
    public final  void onTrackInfo( final TrackInfo trackInfo )
    {
        activity.removeDialog( 3 );
        activity.cancelAnimation();
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if ( trackInfo != null )
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The shoutcast field is always cleared for this item.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.presentTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfo();
        activity.showDialog( 2 );

    }
}
