package com.velrorio.ahmed_diraniii;

import android.widget.Toast;

final class Audio514613$19 implements Runnable {
    final Audio514613 this$0;

    Audio514613$19(Audio514613 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The progress dialog is removed first, so only the message
        // remains.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
