package com.welvirex.lagurohani;

/** Fills in and shows the track info once it has been fetched. */
final class Audio309233$17 implements InfoListener {

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown below.
		audio.removeDialog(3);
		
		// re-apply our button color
		audio.applyActionBarColor();
		
		// Show some info on whatever was currently playing
		audio.trackInfoTitle = item.title;
		// Without trackInfo the fields are blanked, so values from an earlier track are not shown.
		if (trackInfo != null) {
			// use the fetched track details
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// no track details, leave them blank
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// try to get the cover artwork
		audio.getAlbumArt();
		
		// show the trackinfo dialog
		audio.showingTrackInfo = true;
		// The button is enabled before dialog 2 is shown.
		audio.enablePlayStopButton();
		audio.showDialog(2);
	}

	/** Constructor. */
	Audio309233$17(final Audio309233 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio309233 audio;
	final AudioItem item;
}
