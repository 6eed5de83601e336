package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio552618 outer;

    AudioTrackInfoErrorRunnable(Audio552618 audio552878) {
        this.outer = audio552878;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is removed on every track-info path, success or failure.
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
