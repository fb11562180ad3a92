/*
 * Shows fetched track info for one item: it closes dialog 3 and clears the pending task and item,
 * copies the item's title and description and the result's artist, album and year into the
 * activity's fields, then opens dialog 2.
 */
package com.welvirex.lagurohani;

final class Audio309223$17
  implements InfoListener
{
  final Audio309223 audio;
  final AudioItem item;

  Audio309223$17(Audio309223 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.clearPendingTrackInfoItem();
    this.audio.showDialog(2);
  }
}
