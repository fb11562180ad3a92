package com.welvirex.lagurohani;

final class MetadataCallback implements MetadataFetchTask.DataCallback {
	final Audio309218 outer;
	final AudioItem item;

	MetadataCallback(final Audio309218 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		outer.onTrackMetadata(item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL on the activity. Any other code is dropped.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_NO_STATUS:
			case MetadataFetchTask.ERROR_CONNECTION:
				outer.lastBadUri = url;
				break;
		}
	}
}
