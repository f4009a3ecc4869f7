/*
 * Runnable that removes dialog 3 from the Audio514610 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514610TrackInfoErrorToast implements Runnable {
	final Audio514610 audio;

	Audio514610TrackInfoErrorToast(Audio514610 audio) {
        this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
