package com.mivorio.dev842139.app995173;

final class AudioTrackLoadListener implements TrackLoadListener {
    final Audio552890 audio;
    final AudioItem targetItem;

    AudioTrackLoadListener(Audio552890 __audio, AudioItem __targetItem) {
        audio = __audio;
        targetItem = __targetItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio552890.applyTrackInfo(audio, targetItem, trackInfo);
    }

    @Override
    public final void onError(String songUrl, int trackStatus) {
        // Only statuses -3 and -1 record the failing URL. All other statuses are ignored.
        switch (trackStatus) {
            case -3:
            case -1:
                audio.failedTrackUrl = songUrl;
                break;
        }
    }
}
