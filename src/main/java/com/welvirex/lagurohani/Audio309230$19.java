/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of any
 * track details.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309230$19 implements Runnable {

    final Audio309230 activity;

    Audio309230$19(Audio309230 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
