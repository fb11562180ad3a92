package com.welvirex.lagurohani;

final class ShoutcastMetadataCallback implements MetadataFetchTask.DataCallback {
	final Audio309232 activity;
	final AudioItem item;

	ShoutcastMetadataCallback(Audio309232 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the URL that failed on the activity; other codes are ignored.
		switch (errorCode)
		{
			case -3: // fall through
			case -1:
				activity.lastBadHtml = html;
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
