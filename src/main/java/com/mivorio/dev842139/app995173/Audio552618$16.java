package com.mivorio.dev842139.app995173;

/** Passes the loaded track info of an audio item on to the activity. */
final class Audio552618$16 implements TrackLoadListener {

    /**
     * Activity and item are fixed at construction, so each listener serves one item.
     */
    final Audio552618 outer;
    final AudioItem item;

    Audio552618$16(Audio552618 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackinfo)
    {
        Audio552618.showLoadedTrackInfo(outer, item, trackinfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Keep the response only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1)
        {
            // Other error codes leave any earlier lastBadHtml in place.
            outer.lastBadHtml = html;
        }
    }
}
