package com.mivorio.dev842139.app995173;

final class Audio552914$18 implements Runnable {
	final Audio552914 this$0;
	final AudioItem val$item;

	Audio552914$18(Audio552914 audio552914, AudioItem audioitem) {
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
		Audio552914.access$5300(this$0);
		Audio552914.access$5500(this$0);
		this$0.title = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.year = "";
		this$0.description = "";
		this$0.url = val$item.url;
		Audio552914.access$5100(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
