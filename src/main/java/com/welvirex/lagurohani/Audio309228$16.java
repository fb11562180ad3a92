package com.welvirex.lagurohani;

final class Audio309228$16 implements MetadataFetchTask.DataCallback {

    final Audio309228 owner;
    final AudioItem item;

    Audio309228$16(Audio309228 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result)
    {
        owner.displayTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
            // Only ERROR_NO_STATUS and ERROR_CONNECTION keep the url in lastBadUri; any other
            // error code is dropped without action.
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_CONNECTION:
                owner.lastBadUri = url;
                break;
            default:
                break;
        }
    }
}
