package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514606TrackInfoErrorToast implements Runnable {
    final com.velrorio.ahmed_diraniii.Audio514606 activity;

    Audio514606TrackInfoErrorToast(com.velrorio.ahmed_diraniii.Audio514606 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of the track info dialog.
     */
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
