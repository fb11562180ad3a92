package com.welvirex.lagurohani;

/**
 * Metadata callback bound to one audio item; each result goes to the owner for that item.
 */
final class Audio309231$16 implements MetadataFetchTask.DataCallback
{
	private final Audio309231 owner;
	// Define reference to audio item
	final private AudioItem item;

	Audio309231$16(Audio309231 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) 
    {
    	owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) 
    {
        // Only codes -3 and -1 keep the URL that failed on the owner; any other code is ignored.
        switch (errorCode)
        {
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_CONNECTION:
            {
                owner.lastBadUri = url;
                break;
            }
        }
    }
}
