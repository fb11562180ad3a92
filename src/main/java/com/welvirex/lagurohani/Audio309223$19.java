/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309223$19
  implements Runnable
{
  final Audio309223 audio;

  Audio309223$19(Audio309223 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
