/*
 * Runnable that opens the owner's track-info dialog for one audio item, filling in only its title
 * and description and leaving the other fields empty.
 */
package com.welvirex.lagurohani;

final class Audio309228$18
    implements Runnable
{

    final Audio309228 owner;
    final AudioItem item;

    Audio309228$18(Audio309228 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // This runs before the fields and showingTrackInfo are set, which is the reverse of the
        // order used in Audio309228$17.
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
