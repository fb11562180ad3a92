/*
 * Shows dialog 2 for one item with only its title and description, leaving every lookup field
 * blank.
 */
package com.welvirex.lagurohani;

final class Audio309231$18 implements Runnable
{
	private final Audio309231 owner;
	final private AudioItem item;

	Audio309231$18(Audio309231 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Clears the task and the pending item first, as the info callback does.
		owner.removeDialog(3);
    	owner.clearTrackInfoTask();
    	owner.clearPendingTrackInfoItem();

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
