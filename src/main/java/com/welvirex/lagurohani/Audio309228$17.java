/*
 * Receives track info for one audio item and copies it into the owner activity's track-info
 * fields, leaving artist, album and year empty when the result is null. It then removes dialog 3
 * and clears the pending request before setting the fields and opening dialog 2.
 */
package com.welvirex.lagurohani;

final class Audio309228$17
    implements InfoListener
{

    final Audio309228 owner;
    final AudioItem item;

    Audio309228$17(Audio309228 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with only the item's title and description filled
        // in.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
