package com.mivorio.dev842139.app995173;

final class Audio553073$16 implements TrackInfoFetcher.TrackLoadListener {
    final /* synthetic */ Audio553073 outer;
    final /* synthetic */ AudioItem val$ai;

    Audio553073$16(Audio553073 audio553073, AudioItem audioItem) {
        this.outer = audio553073;
        this.val$ai = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Audio553073.access$3300(this.outer, this.val$ai, trackInfo);
    }

    @Override
    public final void onFailed(String url, int errorType) {
        // Only error types -3 and -1 record the URL in failedUrl; other failures leave it
        // unchanged.
        if (errorType == -3 || errorType == -1) {
            this.outer.failedUrl = url;
        }
    }
}
