/*
 * Runnable that removes Audio514605's dialog 3 and shows a long toast saying track info could not
 * be retrieved.
 */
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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
