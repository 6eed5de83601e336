package com.mivorio.dev842139.app995173;

final class Audio552914$17 implements InfoCallback {
	final Audio552618 this$0;
	final AudioItem val$item;

	Audio552914$17(Audio552618 audio552914, AudioItem audioitem) {
		this$0 = audio552914;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackmetadata) {
		// This closes dialog 3 before dialog 2 opens.
		this$0.removeDialog(3);
		Audio552618.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// If no metadata arrives, the artist, album and year are blanked so values from an earlier
		// track do not show.
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio552618.access$5100(this$0);
		// Set before showDialog(2), so the dialog is built with the fields filled in above.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
