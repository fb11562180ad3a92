package com.welvirex.lagurohani;

/**
 * Handles the result of fetching metadata for the captured item.
 */
final class Audio309219$16 implements MetadataFetchTask.DataCallback
{
    final Audio309219 activity;
    final AudioItem item;
    
    Audio309219$16(Audio309219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata data)
    {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 store the URL in lastBadUri; every other code is
        // ignored, and no dialog or toast is shown either way.
        switch(errorCode)
        {
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_CONNECTION:
                activity.lastBadUri = url;
                break;
            default:
                break;
        }
    }

}
