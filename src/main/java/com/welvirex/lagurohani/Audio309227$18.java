/*
 * Runnable that opens dialog 2 for one AudioItem showing only its title and description, with
 * artist, album, year and shoutcast text all blank.
 */
package com.welvirex.lagurohani;

final class Audio309227$18 implements Runnable {
    final Audio309227 owner;
    final AudioItem item;
    
    Audio309227$18(final Audio309227 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        // Here updateControls runs before showingTrackInfo is set to true.
        this.owner.updateControls();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
