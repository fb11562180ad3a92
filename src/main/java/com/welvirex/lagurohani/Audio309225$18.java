/*
 * Runnable that closes dialog 3, clears the pending task and item, and opens dialog 2 using only
 * the item's title and description; the artist, album, year and shoutcast fields are left empty.
 */
package com.welvirex.lagurohani;

final class Audio309225$18
    implements Runnable
{

    Audio309225$18(Audio309225 audio, 
                   AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearPendingTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio309225 outer;
    final AudioItem item;
}
