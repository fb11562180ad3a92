package com.welvirex.lagurohani;

final class TrackInfoListener implements InfoListener {
	final Audio309218 outer;
	final AudioItem item;
	
	TrackInfoListener(final Audio309218 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The info fields are cleared before being refilled, so nothing from the previous track
		// survives.
		outer.removeDialog(3);
		
		outer.clearTrackInfo();
		outer.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null) {
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoYear = ti.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetAlbumArt();
		outer.showDialog(2);
	}
}
