package com.welvirex.lagurohani;

/**
 * Callback that shows the downloaded track info, or keeps the URL that failed for some error codes.
 */
final class Audio309225$16
    implements MetadataFetchTask.DataCallback
{

    Audio309225$16(Audio309225 audio, 
                   AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_NO_STATUS and ERROR_CONNECTION keep the URL in lastBadUri. Other codes are ignored.
        switch (code)
        {
        case MetadataFetchTask.ERROR_NO_STATUS:
        case MetadataFetchTask.ERROR_CONNECTION:
            outer.lastBadUri = url;
            break;
        default:
            break;
        }
    }

    final Audio309225 outer;
    final AudioItem item;
}
