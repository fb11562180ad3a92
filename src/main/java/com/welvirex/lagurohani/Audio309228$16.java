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
    public final void onError(String message, int code)
    {
        switch (code)
        {
            // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is
            // dropped without action.
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
