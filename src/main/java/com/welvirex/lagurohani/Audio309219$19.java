/*
 * Closes the progress dialog with id 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309219$19 implements Runnable
{
    final Audio309219 activity;
    
    Audio309219$19(Audio309219 activity)
    {
        this.activity = activity;
    }
    
    @Override
    final public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
