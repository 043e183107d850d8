package com.mivorio.dev601399.app1014738;

import android.widget.Toast;

final class Audio574713ErrorRunnable implements Runnable {
  final Audio574713 owner;

  Audio574713ErrorRunnable(Audio574713 owner) {
    this.owner = owner;
  }

  /**
   * Closes dialog 3 and reports the failure in a long toast.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
