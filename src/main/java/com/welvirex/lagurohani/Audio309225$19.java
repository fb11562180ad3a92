package com.welvirex.lagurohani;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info is unavailable.
 */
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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio309225 outer;
}
