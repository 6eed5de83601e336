package com.mivorio.dev842139.app995173;

final class Audio552914$16 implements TrackLoadListener {
	final Audio552618 outer;
	final AudioItem item;

	Audio552914$16(Audio552618 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioResult trackinfo) {
		Audio552618.showLoadedTrackInfo(outer, item, trackinfo);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only failure codes -3 and -1 record the message. Any other code leaves lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
