/*
 * Runnable that closes dialog 3 on the given screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514617TrackInfoErrorToast implements Runnable {
    final Audio514617 audio;

    Audio514617TrackInfoErrorToast(Audio514617 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
