/*
 * Shows dialog 2 for an audio item using only its title and description, with artist, album, year
 * and Shoutcast set to empty strings, after closing dialog 3 and calling clearPendingTrackInfo.
 */
package com.welvirex.lagurohani;

final class Audio309230$18 implements Runnable {

    final Audio309230 activity;
    final AudioItem audioItem;

    Audio309230$18(Audio309230 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.updatePlayingTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
