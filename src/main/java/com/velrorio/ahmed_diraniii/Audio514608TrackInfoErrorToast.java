/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514608TrackInfoErrorToast implements Runnable {
    final Audio514608 activity;

    Audio514608TrackInfoErrorToast(Audio514608 audio514608) {
        activity = audio514608;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
