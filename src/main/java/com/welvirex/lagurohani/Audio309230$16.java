package com.welvirex.lagurohani;

final class Audio309230$16 implements MetadataFetchTask.DataCallback {

    final Audio309230 activity;
    final AudioItem audioItem;

    Audio309230$16(Audio309230 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // Metadata is handed over together with the item it was requested for.
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_CONNECTION and ERROR_NO_STATUS keep the URL that failed in lastBadUri; all other codes are ignored.
        switch(code) {
            default:
                break;

            case MetadataFetchTask.ERROR_CONNECTION:
            case MetadataFetchTask.ERROR_NO_STATUS:
                activity.lastBadUri = url;
                break;
        }
    }
}
