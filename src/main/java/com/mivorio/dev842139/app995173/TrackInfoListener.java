/*
 * The callback that TrackInfoTask.onPostExecute invokes with the lookup's result.
 */
package com.mivorio.dev842139.app995173;

/** Hears the result of a track-info lookup, on the main thread. */
interface TrackInfoListener {
    void onTrackInfo(AudioResult result);
}
