/*
 * Receives a track-info load result for one AudioItem, hands it to
 * Audio552618.showLoadedTrackInfo, and on error codes -3 or -1 keeps the track title in
 * lastBadHtml.
 */
package com.mivorio.dev842139.app995173;

final class Audio553067$16 implements TrackLoadListener
{
	final Audio552618 outer;
	
	final AudioItem item;
	
	Audio553067$16(Audio552618 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(AudioResult ti)
	{
		Audio552618.showLoadedTrackInfo(outer, item, ti);
	}

	@Override
	public final void onLoadError(String trackTitle, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = trackTitle;
	}
}
