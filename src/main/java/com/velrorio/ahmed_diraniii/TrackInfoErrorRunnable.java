/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final
    Audio514609 owner;

    TrackInfoErrorRunnable(Audio514609 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
