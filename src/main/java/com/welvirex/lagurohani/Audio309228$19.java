/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309228$19
    implements Runnable
{

    final Audio309228 owner;

    Audio309228$19(Audio309228 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
