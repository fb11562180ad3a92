package com.welvirex.lagurohani;

/**
 * Forwards download results for the one AudioItem given at construction to its Audio309227 owner.
 */
final class Audio309227$16 implements MetadataFetchTask.DataCallback {
    final Audio309227 owner;
    final AudioItem item;
    
    Audio309227$16(final Audio309227 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata dlResult) {
        this.owner.showTrackInfo(this.item, dlResult);
    }
    
    @Override
    public final void onError(final String debugMsg, final int errResult) {
        switch (errResult) {
            // Only codes -3 and -1 keep the message, as lastBadHtml. Every other code is
            // ignored.
            case -3:
            case -1: {
                this.owner.lastBadHtml = debugMsg;
                break;
            }
            default:
                break;
        }
    }
}
