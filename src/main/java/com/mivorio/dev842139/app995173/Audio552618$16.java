package com.mivorio.dev842139.app995173;

/** Passes the loaded track info of an audio item on to the activity. */
final class Audio552618$16 implements TrackLoadListener {

    /**
     * Activity and item are fixed at construction, so each listener serves one item.
     */
    final Audio552618 this$0;
    final AudioItem val$item;

    Audio552618$16(Audio552618 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioResult trackinfo)
    {
        Audio552618.access$3300(this$0, val$item, trackinfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Keep the response only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1)
        {
            // Other error codes leave any earlier lastBadHtml in place.
            this$0.lastBadHtml = html;
        }
    }
}
