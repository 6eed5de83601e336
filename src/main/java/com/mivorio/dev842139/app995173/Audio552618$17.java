package com.mivorio.dev842139.app995173;

/**
 * Closes dialog 3 and opens track info dialog 2 for the bound item. Null metadata gives empty
 * artist, album and year.
 */
final class Audio552618$17 implements InfoCallback {

	final Audio552618 this$0;
	final AudioItem val$item;

	Audio552618$17(Audio552618 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		Audio552618.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is cleared whatever the metadata holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio552618.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
