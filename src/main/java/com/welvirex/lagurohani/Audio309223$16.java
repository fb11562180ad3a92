package com.welvirex.lagurohani;

final class Audio309223$16
  implements MetadataFetchTask.DataCallback
{
  final Audio309223 audio;
  final AudioItem item;

  Audio309223$16(Audio309223 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata result)
  {
    this.audio.buildTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_NO_STATUS and ERROR_CONNECTION keep the URL that failed; other codes are ignored.
    switch (code)
    {
    case MetadataFetchTask.ERROR_NO_STATUS:
    case MetadataFetchTask.ERROR_CONNECTION:
      this.audio.lastBadUri = url;
      break;
    default:
      break;
    }
    // The lookup gave nothing: close dialog 3 and tell the user; onMetadata follows with the fallback.
    this.audio.runOnUiThread(new Audio309223$19(this.audio));
  }
}
