package com.mivorio.dev842139.app995173;

/**
 * Opens track info dialog 2 with only title and description. Artist, album, year and shoutcast are
 * left empty.
 */
final class Audio552618$18
	implements Runnable
{

	final Audio552618 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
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

	Audio552618$18(Audio552618 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
