/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final  class Audio514618TrackInfoErrorToast implements Runnable
{

    final  Audio514618 activity;

     Audio514618TrackInfoErrorToast( final Audio514618 act )
    {
        activity = act;
    }

    @Override
    public final  void run()
    {
        activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
