/*
 * Runnable that closes dialog 3 on the outer activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514612TrackInfoErrorToast implements Runnable {

	final Audio514612 outer;

	Audio514612TrackInfoErrorToast(final Audio514612 paramOuter) {
		outer = paramOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
