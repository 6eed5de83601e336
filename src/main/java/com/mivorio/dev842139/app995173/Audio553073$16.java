package com.mivorio.dev842139.app995173;

final class Audio553073$16 implements TrackLoadListener {
    final /* synthetic */ Audio552618 outer;
    final /* synthetic */ AudioItem val$ai;

    Audio553073$16(Audio552618 audio553073, AudioItem audioItem) {
        this.outer = audio553073;
        this.val$ai = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackInfo) {
        Audio552618.access$3300(this.outer, this.val$ai, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int errorType) {
        // Only error types -3 and -1 record the URL in failedUrl; other failures leave it
        // unchanged.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
