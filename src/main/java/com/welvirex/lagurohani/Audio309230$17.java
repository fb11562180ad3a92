package com.welvirex.lagurohani;

final class Audio309230$17 implements InfoListener {

    final Audio309230 this$0;
    final AudioItem audioItem;

    Audio309230$17(Audio309230 audio, AudioItem item) {
        this$0 = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and stops the switch before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.cancelLoadTrackInfoSwitch();
        this$0.trackInfoTitle = audioItem.title;
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updatePlayingTrackInfo();
        this$0.showDialog(2);
    }
}
