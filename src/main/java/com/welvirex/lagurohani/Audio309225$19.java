/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309225$19
    implements Runnable
{

    Audio309225$19(Audio309225 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio309225 outer;
}
