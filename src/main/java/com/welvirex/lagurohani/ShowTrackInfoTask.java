/*
 * Runnable that removes dialog 3 and fills the activity's track-info fields from the item's title
 * and description, leaving artist, album, year and Shoutcast blank. It then locks orientation,
 * marks track info as showing and shows dialog 2.
 */
package com.welvirex.lagurohani;

final class ShowTrackInfoTask implements Runnable {
	final Audio309232 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio309232 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideOtherTopDialogs();
		activity.showTopDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.lockOrientation();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
