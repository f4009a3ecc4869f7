package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514600TrackInfoErrorToast implements Runnable {
	final Audio514600 activity;
	
	Audio514600TrackInfoErrorToast(Audio514600 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses the loading dialog before the failure toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
