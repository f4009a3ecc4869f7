package com.velrorio.ahmed_diraniii;

final  class Audio514618TrackMetadataListener implements MetadataFetchTask.Callback
{

    final  Audio514618 activity;
    final  AudioItem item;

     Audio514618TrackMetadataListener( final Audio514618 act, final AudioItem itm )
    {
        activity = act;
        item = itm;
    }

    /**
     * Passes the metadata on together with the item the fetch was started for.
     */
    @Override
    public final  void onMetadata( final TrackMetadata result )
    {
        activity.showTrackInfo( item, result );
    }

    /**
     * Any other failure ID is dropped, and lastBadHtml keeps its earlier value.
     */
    @Override
    public final  void onError( final String message, final int failureID )
    {
        // Only these failure codes keep the message
        if ( failureID == -3 || failureID == -1 )
            activity.lastBadHtml = message;
    }
}
