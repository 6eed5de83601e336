package com.mivorio.dev842139.app995173;

final class Audio552914$16 implements DownloadTask.TrackLoadListener {
	final Audio552914 this$0;
	final AudioItem val$item;

	Audio552914$16(Audio552914 audio552914, AudioItem audioitem) {
		this$0 = audio552914;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		Audio552914.access$3300(this$0, val$item, trackinfo);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only failure codes -3 and -1 record the message. Any other code leaves errorMessage
		// unchanged.
		if (i == -3 || i == -1) {
			this$0.errorMessage = s;
		}
	}
}
