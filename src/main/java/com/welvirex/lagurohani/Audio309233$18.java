package com.welvirex.lagurohani;

/** Shows the track info without fetched track details. */
final class Audio309233$18 implements Runnable {

	@Override
	public final void run() {
		// These are the same steps as the loaded-info path, but every fetched field is blank.
		audio.removeDialog(3);
		
		// re-apply our button color
		audio.applyActionBarColor();
		audio.enablePlayStopButton();
		
		// Show some info on whatever was currently playing
		audio.trackInfoTitle = item.title;
		// Blanked so values from an earlier track are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// try to get the cover artwork
		audio.getAlbumArt();
		
		// show the trackinfo dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	/** Constructor. */
	Audio309233$18(final Audio309233 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio309233 audio;
	final AudioItem item;
}
