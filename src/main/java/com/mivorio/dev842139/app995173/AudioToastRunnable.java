/*
 * Runnable that removes dialog 3 from Audio552618 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
    final Audio552618 audio;

    AudioToastRunnable(Audio552618 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
