/*
 * Runnable that removes dialog 3 from the Audio514601 activity and shows a long toast saying track
 * info was unavailable.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio514601 outer;
    TrackInfoErrorToast(final Audio514601 outer_in) {
        outer = outer_in;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
