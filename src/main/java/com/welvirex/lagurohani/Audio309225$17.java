/*
 * Callback for fetched track info. It closes dialog 3 and clears the fetch task, fills the outer
 * activity's track-info fields from the item and the result, then marks the info as showing and
 * opens dialog 2.
 */
package com.welvirex.lagurohani;

final class Audio309225$17
    implements InfoListener
{

    Audio309225$17(Audio309225 audio, 
                   AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrackInfoItem();
        outer.showDialog(2);
    }

    final Audio309225 outer;
    final AudioItem item;
}
