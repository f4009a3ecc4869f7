/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514615TrackInfoErrorToast implements Runnable {
    final Audio514615 audio;

    Audio514615TrackInfoErrorToast(Audio514615 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
