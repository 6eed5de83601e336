package com.mivorio.dev842139.app995173;

/**
 * Bound to one AudioItem, which is handed on with any track info received.
 */
final class Audio553070$16 implements TrackLoadListener {
	final Audio552618 outer;
	final AudioItem item;
	
	Audio553070$16(Audio552618 audio, AudioItem audioItem){outer = audio; item = audioItem;}
	@Override
	public final void onTrackInfoLoaded(AudioResult info) {
		Audio552618.showLoadedTrackInfo(outer, item, info);
	}
	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only these error codes keep their message
		if ((errorCode == -3) || (errorCode == -1)) {
			// Any other error code leaves lastBadHtml unchanged.
			outer.lastBadHtml = html;
		}
	}
}
