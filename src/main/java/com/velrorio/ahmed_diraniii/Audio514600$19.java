package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514600$19 implements Runnable {
	final Audio514600 this$0;
	
	Audio514600$19(Audio514600 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Dismisses the loading dialog before the failure toast appears.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
