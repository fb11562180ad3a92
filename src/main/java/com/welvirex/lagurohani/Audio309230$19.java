package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309230$19 implements Runnable {

    final Audio309230 this$0;

    Audio309230$19(Audio309230 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
