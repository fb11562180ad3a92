package com.welvirex.lagurohani;

final class Audio309230$18 implements Runnable {

    final Audio309230 this$0;
    final AudioItem audioItem;

    Audio309230$18(Audio309230 audio, AudioItem item) {
        this$0 = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // This path shows the item without track info; only title and description come from
        // audioItem.
        this$0.removeDialog(3);
        this$0.cancelLoadTrackInfoSwitch();
        // Here updatePlayingTrackInfo runs before the fields are set.
        this$0.updatePlayingTrackInfo();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
