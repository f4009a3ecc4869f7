/*
 * Runnable that closes dialog 3 on the activity, then shows a long toast saying track info could
 * not be fetched.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514619TrackInfoErrorToast implements Runnable {
    final Audio514619 activity;

    Audio514619TrackInfoErrorToast(Audio514619 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
