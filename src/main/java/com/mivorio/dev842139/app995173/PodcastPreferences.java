/*
 * Reads the listener's player type from the default shared preferences, where it is kept as a
 * PlayerType constant's name.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's podcast settings. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM unless another is stored under "player_type". */
    static PlayerType getPlayerType(Context context) {
        // A missing key yields STREAM, but valueOf throws IllegalArgumentException when the stored
        // string names no PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
