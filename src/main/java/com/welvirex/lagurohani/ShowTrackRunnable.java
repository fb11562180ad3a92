/*
 * Fills the activity's info fields from the item's own title and description and blanks artist,
 * album, year and comment. Before that it removes dialog 3 and clears any pending track info task
 * and item; afterwards it marks track info as showing and opens dialog 2.
 */
package com.welvirex.lagurohani;

final class ShowTrackRunnable implements Runnable {
	final Audio309218 outer;
	final AudioItem item;
	
	ShowTrackRunnable(final Audio309218 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearPendingTrackInfoItem();
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
