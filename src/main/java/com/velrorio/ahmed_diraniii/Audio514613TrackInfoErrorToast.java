package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514613TrackInfoErrorToast implements Runnable {
    final Audio514613 activity;

    Audio514613TrackInfoErrorToast(Audio514613 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The progress dialog is removed first, so only the message remains.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
