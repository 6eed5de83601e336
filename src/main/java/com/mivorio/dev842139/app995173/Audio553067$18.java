/*
 * Runnable that ends a track-info lookup for one AudioItem without metadata, filling only the
 * item's title and description before opening dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class Audio553067$18 implements Runnable
{
	final Audio552618 outer;
	
	final AudioItem item;
	
	Audio553067$18(Audio552618 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the metadata callback with no metadata.
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		outer.infoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
