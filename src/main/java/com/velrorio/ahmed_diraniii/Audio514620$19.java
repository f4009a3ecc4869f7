package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514620$19 implements Runnable {

	final Audio514620	this$0;

	Audio514620$19(Audio514620 audio514620) {
		this$0 = audio514620;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
