/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * without opening dialog 2.
 */
package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514620TrackInfoErrorToast implements Runnable {

	final Audio514620	activity;

	Audio514620TrackInfoErrorToast(Audio514620 audio514620) {
		activity = audio514620;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
