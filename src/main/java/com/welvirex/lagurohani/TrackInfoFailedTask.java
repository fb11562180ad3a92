/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio309232 activity;

	TrackInfoFailedTask(Audio309232 audio) {
		this.activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
