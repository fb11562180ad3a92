package com.welvirex.lagurohani;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio309233$19 implements Runnable {

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay up after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/** Constructor. */
	Audio309233$19(final Audio309233 audio) {
		this.audio = audio;
	}

	final Audio309233 audio;
}
