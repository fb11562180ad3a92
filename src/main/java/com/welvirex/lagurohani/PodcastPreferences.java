/*
 * Reads the player choice from the default shared preferences, where it is kept by PlayerType
 * name.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player preferences. */
public final class PodcastPreferences {
	/** The preference that holds the PlayerType name; a stream player when unset. */
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// The stored string must equal a constant's name exactly; valueOf throws
		// IllegalArgumentException on any other.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
