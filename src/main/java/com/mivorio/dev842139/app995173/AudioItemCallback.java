package com.mivorio.dev842139.app995173;

final class AudioItemCallback implements TrackLoadListener {
    final AudioItem item;

    final Audio552618 outer;

    AudioItemCallback(Audio552618 audio552878, AudioItem audioItem) {
        this.outer = audio552878;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app995173.TrackLoadListener
    public final void onTrackInfoLoaded(AudioResult trackInfo) {
        Audio552618.access$3300(this.outer, this.item, trackInfo);
    }

    @Override // com.mivorio.dev842139.app995173.TrackLoadListener
    public final void onLoadError(String str, int i) {
        // Only codes -3 and -1 store the message in trackLoadError; any other code is ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
