/*
 * Passes the outcome of a track-info load for one AudioItem to Audio552618. A successful result
 * goes to showLoadedTrackInfo.
 */
package com.mivorio.dev842139.app995173;

final class AudioTrackLoadListener implements TrackLoadListener {
    final Audio552618 audio;
    final AudioItem targetItem;

    AudioTrackLoadListener(Audio552618 audio, AudioItem targetItem) {
        this.audio = audio;
        this.targetItem = targetItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackInfo) {
        Audio552618.showLoadedTrackInfo(audio, targetItem, trackInfo);
    }

    @Override
    public final void onLoadError(String songUrl, int trackStatus) {
        // Only statuses -3 and -1 record the failing URL in lastBadHtml. Any other status is
        // ignored.
        switch (trackStatus) {
            case -3:
            case -1:
                audio.lastBadHtml = songUrl;
                break;
        }
    }
}
