/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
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
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
