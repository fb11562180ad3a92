package com.welvirex.lagurohani;

final class ShoutcastMetadataCallback implements MetadataFetchTask.DataCallback {
	final Audio309232 activity;
	final AudioItem item;

	ShoutcastMetadataCallback(Audio309232 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only ERROR_NO_STATUS and ERROR_CONNECTION keep the URL that failed on the activity; other codes are ignored.
		switch (errorCode)
		{
			case MetadataFetchTask.ERROR_NO_STATUS: // fall through
			case MetadataFetchTask.ERROR_CONNECTION:
				activity.lastBadUri = url;
				break;
		}
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		// Shows metadata for the item given at construction.
		activity.showTrackInfoDialog(item, metadata);
	}
}
