/*
 * Receives the track-info result for one audio item, fills the owner's track-info fields from the
 * item and the result, then closes dialog 3 and shows dialog 2.
 */
package com.welvirex.lagurohani;

final class Audio309231$17 implements InfoListener
{
	private final Audio309231 owner;
	final private AudioItem item;
	
	Audio309231$17(Audio309231 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
    	owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year blanked so values from
        // an earlier item do not remain.
        if(trackInfo != null)
        {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
	}
}
