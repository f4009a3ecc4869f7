package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514619$19 implements Runnable {
    final Audio514619 this$0;

    Audio514619$19(Audio514619 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears, so it does not remain on screen.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
