package com.velrorio.ahmed_diraniii;

final   class Audio514618$18 implements Runnable
{

    final  Audio514618 activity;
    final  AudioItem item;

     Audio514618$18( final Audio514618 act, final AudioItem itm )
    {
        activity = act;
        item = itm;
    }

    @Override
    public final  void run()
    {
        // Shows the same dialog as the track-info callback, but only title and description are
        // filled. resetTrackInfo runs before the fields are set.
        activity.removeDialog( 3 );
        activity.cancelAnimation();
        activity.resetTrackInfo();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.presentTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
