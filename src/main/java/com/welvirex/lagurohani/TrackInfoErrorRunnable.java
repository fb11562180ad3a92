/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio309218 outer;
	TrackInfoErrorRunnable(Audio309218 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
