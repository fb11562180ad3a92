/*
 * Opens dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, after closing dialog 3 and clearing the pending task and item.
 */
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
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingTrackInfoItem();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
