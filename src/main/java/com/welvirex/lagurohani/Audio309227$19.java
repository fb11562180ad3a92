package com.welvirex.lagurohani;

import android.widget.Toast;

final class Audio309227$19 implements Runnable {
  final Audio309227 owner;
  
  Audio309227$19(final Audio309227 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
