package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514605TrackInfoErrorToast implements Runnable {
	final Audio514605 outer;

	Audio514605TrackInfoErrorToast(Audio514605 mainaudio) {
		outer =  mainaudio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
