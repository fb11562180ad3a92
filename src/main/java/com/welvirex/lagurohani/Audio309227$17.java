/*
 * Receives TrackInfo for one AudioItem, copies it and the item's own text into the owner's
 * trackInfo fields, then opens dialog 2 to show them.
 */
package com.welvirex.lagurohani;

final class Audio309227$17 implements InfoListener {
    final Audio309227 owner;
    final AudioItem item;
    
    Audio309227$17(final Audio309227 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first. The fields are set before resetTrackInfoScroll and
        // showDialog(2), so the dialog shows this item.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values left from an earlier item are
        // never shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared on every path here; only the title and description come from
        // the item itself.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.updateControls();
        this.owner.showDialog(2);
    }
}
