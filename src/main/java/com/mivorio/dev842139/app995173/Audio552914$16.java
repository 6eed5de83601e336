package com.mivorio.dev842139.app995173;

final class Audio552914$16 implements TrackLoadListener {
	final Audio552618 this$0;
	final AudioItem val$item;

	Audio552914$16(Audio552618 audio552914, AudioItem audioitem) {
		this$0 = audio552914;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioResult trackinfo) {
		Audio552618.access$3300(this$0, val$item, trackinfo);
	}

	@Override
	public final void onLoadError(String s, int i) {
		// Only failure codes -3 and -1 record the message. Any other code leaves errorMessage
		// unchanged.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
