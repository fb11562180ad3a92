/*
 * Fills the activity's track-info fields from the received info and the item, using empty strings
 * for artist, album and year when the info is null and always blanking the Shoutcast field. It
 * then locks orientation and shows dialog 2 after removing dialog 3.
 */
package com.welvirex.lagurohani;

final class TrackInfoReadyListener implements InfoListener {
	final Audio309232 activity;
	final AudioItem item;

	TrackInfoReadyListener(Audio309232 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.hideOtherTopDialogs();
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.lockOrientation();
		activity.showingTrackInfo = true;
		activity.showTopDialog();
		activity.showDialog(2);
	}
}
