/*
 * Runnable that dismisses Audio514603's dialog 3 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514603TrackInfoErrorToast implements Runnable {
    final Audio514603 priv;

    Audio514603TrackInfoErrorToast(Audio514603 priv) {
        this.priv = priv;
    }

    @Override
    public final void run() {
        this.priv.removeDialog(3);
        Toast.makeText(this.priv, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
