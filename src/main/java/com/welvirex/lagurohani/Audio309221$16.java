package com.welvirex.lagurohani;

/**
 * Handles the result of fetching metadata for the captured item.
 */
final class Audio309221$16 implements MetadataFetchTask.DataCallback
{
    final Audio309221 activity;
    final AudioItem item;
    
    Audio309221$16(Audio309221 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata data)
    {
        activity.showTrackInfoDialog(item, data);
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
