package com.welvirex.lagurohani;

/** Told the tags AssetInfoTask or FileInfoTask read, on the main thread. */
public interface InfoListener {
	/** trackInfo is null when the track could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
