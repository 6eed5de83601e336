/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio552618 outer;

    AudioTrackInfoErrorRunnable(Audio552618 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
