/*
 * Receives fetched track info for one item and fills the activity's info fields. Title and
 * description come from the item; artist, album and year come from the info, or are blank when it
 * is null. Dialog 3 is removed first and dialog 2 is opened last, after the pending item is
 * cleared.
 */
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
		// Every info field is refilled below, so nothing from the previous track survives.
		outer.removeDialog(3);
		
		outer.clearTrackInfoTask();
		outer.infoTitle = item.title;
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

		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrackInfoItem();
		outer.showDialog(2);
	}
}
