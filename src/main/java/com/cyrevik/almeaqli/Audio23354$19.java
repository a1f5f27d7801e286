package com.cyrevik.almeaqli;

import android.widget.Toast;

final class Audio23354$19 implements Runnable {
    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure with a long toast instead of opening dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio23354 owner;

    Audio23354$19(Audio23354 audio23354)
    {
        owner = audio23354;
    }
}
