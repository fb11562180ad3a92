/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309231$19 implements Runnable
{
	private final Audio309231 owner;

	Audio309231$19(Audio309231 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
