package com.mivorio.dev601399.app1014738;

import android.widget.Toast;

final class Audio574712$19 implements Runnable
{
    final Audio574712 outer;

    Audio574712$19(Audio574712 outer) {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3, then shows a long toast saying track info is unavailable.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
