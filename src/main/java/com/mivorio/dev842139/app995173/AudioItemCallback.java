/*
 * Passes track info loaded for one item to the owning Audio552618 and keeps the raw HTML text of
 * selected load errors on that same owner.
 */
package com.mivorio.dev842139.app995173;

final class AudioItemCallback implements TrackLoadListener {
    final AudioItem item;

    final Audio552618 outer;

    AudioItemCallback(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackInfo) {
        Audio552618.showLoadedTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
