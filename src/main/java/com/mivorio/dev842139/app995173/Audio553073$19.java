package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio553073$19 implements Runnable {
    final /* synthetic */ Audio552618 outer;

    Audio553073$19(Audio552618 audio553073) {
        this.outer = audio553073;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before reporting the failure.
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
