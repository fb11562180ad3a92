package com.welvirex.lagurohani;

/** Told the stream status MetadataFetchTask fetched, on the main thread. */
public interface MetadataFetchCallback {
	/** metadata is ShoutcastMetadata.empty() when the server gave no status. */
	void onMetadata(ShoutcastMetadata metadata);
}
