/*
 * Receives one of two outcomes of a track lookup: the loaded AudioResult, or an html string with
 * an error code.
 */
package com.mivorio.dev842139.app995173;

/** Hears a track's info, or the error that ended its lookup, with an error code. */
interface TrackLoadListener {
    void onTrackInfoLoaded(AudioResult result);

    void onLoadError(String html, int errorCode);
}
