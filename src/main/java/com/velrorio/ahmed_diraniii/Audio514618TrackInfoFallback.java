/*
 * Runnable for one item that closes dialog 3 and opens dialog 2. It fills the activity's
 * track-info fields from the item's title and description and blanks artist, album, year and
 * shoutcast.
 */
package com.velrorio.ahmed_diraniii;

final   class Audio514618TrackInfoFallback implements Runnable
{

    final  Audio514618 activity;
    final  AudioItem item;

     Audio514618TrackInfoFallback( final Audio514618 act, final AudioItem itm )
    {
        activity = act;
        item = itm;
    }

    @Override
    public final  void run()
    {
        // Shows the same dialog as the track-info callback, but only title and description are
        // filled.
        activity.removeDialog( 3 );
        // Unlike the listener, this path leaves metadataTask and gettingTrackInfoItem as they are.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resetting the scroll offset keeps an earlier item's offset from carrying over.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
