package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514606$19 implements Runnable {
    final com.velrorio.ahmed_diraniii.Audio514606 this$0;

    Audio514606$19(com.velrorio.ahmed_diraniii.Audio514606 r1) {
        this.this$0 = r1;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of the track info dialog.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
