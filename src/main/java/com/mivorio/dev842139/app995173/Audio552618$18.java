/*
 * Shows the track-info dialog with only the item's title and description, clearing the other
 * fields. It takes the same steps as the metadata callback given a null result.
 */
package com.mivorio.dev842139.app995173;

final class Audio552618$18
	implements Runnable
{

	final Audio552618 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio552618$18(Audio552618 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}
