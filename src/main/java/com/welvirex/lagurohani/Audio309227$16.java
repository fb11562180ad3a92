/*
 * Callback for a metadata fetch tied to one AudioItem. Metadata goes to the owner's showTrackInfo
 * together with that item, and the url of a failed fetch may be recorded on the owner.
 */
package com.welvirex.lagurohani;

final class Audio309227$16 implements MetadataFetchTask.DataCallback {
    final Audio309227 owner;
    final AudioItem item;
    
    Audio309227$16(final Audio309227 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        // The item captured at construction is passed along, so the owner shows metadata against
        // the item that started this fetch.
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            // Only ERROR_NO_STATUS and ERROR_CONNECTION keep the url, as lastBadUri. Every
            // other code is ignored.
            case MetadataFetchTask.ERROR_NO_STATUS:
            case MetadataFetchTask.ERROR_CONNECTION: {
                this.owner.lastBadUri = url;
                break;
            }
            default:
                break;
        }
    }
}
