package com.mivorio.dev842139.app995173;

final class Audio552914$17 implements InfoCallback {
	final Audio552914 this$0;
	final AudioItem val$item;

	Audio552914$17(Audio552914 audio552914, AudioItem audioitem) {
		this$0 = audio552914;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackmetadata) {
		// This closes dialog 3 before dialog 2 opens.
		this$0.removeDialog(3);
		Audio552914.access$5300(this$0);
		this$0.title = val$item.title;
		// If no metadata arrives, the artist, album and year are blanked so values from an earlier
		// track do not show.
		if (trackmetadata != null) {
			this$0.artist = trackmetadata.artist;
			this$0.album = trackmetadata.album;
			this$0.year = trackmetadata.year;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.year = "";
		}
		this$0.description = "";
		this$0.url = val$item.url;
		Audio552914.access$5100(this$0);
		// Set before showDialog(2), so the dialog is built with the fields filled in above.
		this$0.infoLoaded = true;
		Audio552914.access$5500(this$0);
		this$0.showDialog(2);
	}
}
