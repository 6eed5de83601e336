/*
 * When metadata for one AudioItem arrives, closes dialog 3, ends the lookup, fills the Audio552618
 * track-info fields from the metadata and the item, then opens dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class Audio553067$17 implements InfoCallback
{
	final Audio552618 outer;
	
	final AudioItem item;
	
	Audio553067$17(Audio552618 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata info)
	{
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);

		outer.trackInfoTitle = item.title;
		// With no metadata, title, artist and album are blanked so no values from an earlier
		// lookup remain shown.
		if (info != null)
		{
			outer.infoTitle = info.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
		}
		else
		{
			outer.infoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
