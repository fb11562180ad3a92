package com.welvirex.lagurohani;

/** Callback for the track metadata request. */
final class Audio309233$16 implements MetadataFetchTask.DataCallback {

	@Override
	public final void onMetadata(final ShoutcastMetadata info) {
		// Shows the track info dialog with the metadata that was fetched.
		audio.showTrackInfoDialog(item, info);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// keep the URL that failed for these error codes
		switch (errorCode) {
		// The URL is kept only for codes -3 and -1. Every other error code is ignored.
		case MetadataFetchTask.ERROR_NO_STATUS:
		case MetadataFetchTask.ERROR_CONNECTION:
			audio.lastBadUri = url;
			break;

		default:
			break;
		}
	}
	
	/** Constructor. */
	Audio309233$16(final Audio309233 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio309233 audio;
	final AudioItem item;
}
