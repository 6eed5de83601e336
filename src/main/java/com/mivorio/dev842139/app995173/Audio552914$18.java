package com.mivorio.dev842139.app995173;

final class Audio552914$18 implements Runnable {
	final Audio552618 this$0;
	final AudioItem val$item;

	Audio552914$18(Audio552618 audio552914, AudioItem audioitem) {
		this$0 = audio552914;
		val$item = audioitem;
	}

	/**
	 * This fallback fills the same fields as the metadata path, keeping only the item's title and
	 * url.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio552618.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio552618.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
