/*
 * Receives track info for one audio item and fills the activity's track-info fields before showing
 * dialog 2. Title and description come from the item; artist, album and year come from the result,
 * or are set to empty strings when it is null. The Shoutcast field is always cleared.
 */
package com.welvirex.lagurohani;

final class Audio309230$17 implements InfoListener {

    final Audio309230 activity;
    final AudioItem audioItem;

    Audio309230$17(Audio309230 audio, AudioItem item) {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and drops the fetch before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.updatePlayingTrackInfo();
        activity.showDialog(2);
    }
}
