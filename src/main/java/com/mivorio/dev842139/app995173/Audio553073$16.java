package com.mivorio.dev842139.app995173;

final class Audio553073$16 implements TrackLoadListener {
    final Audio552618 outer;
    final AudioItem item;

    Audio553073$16(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackInfo) {
        Audio552618.showLoadedTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int errorType) {
        // Only error types -3 and -1 record the URL in lastBadHtml; other failures leave it
        // unchanged.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
