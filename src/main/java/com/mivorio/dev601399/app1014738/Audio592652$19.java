package com.mivorio.dev601399.app1014738;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio592652$19
  implements Runnable
{
  final Audio592652 this$0;

  Audio592652$19(Audio592652 paramAudio592652)
  {
    this.this$0 = paramAudio592652;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
