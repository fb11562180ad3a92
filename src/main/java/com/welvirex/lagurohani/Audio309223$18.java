package com.welvirex.lagurohani;

final class Audio309223$18
  implements Runnable
{
  final Audio309223 audio;
  final AudioItem item;

  Audio309223$18(Audio309223 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback, but without looked-up details.
    this.audio.removeDialog(3);
    this.audio.callGarbageCollector();
    this.audio.addToRecentlyPlayed();
    this.audio.trackInfoTitle = this.item.title;
    // Cleared so values from the previous track are not shown in dialog 2.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.saveCurrentSource();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
