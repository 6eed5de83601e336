/*
 * When track metadata arrives, this callback removes dialog 3 and ends the lookup. It fills the
 * outer activity's track-info fields from the item and the metadata, then resets the scroll and
 * shows dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class Audio552618$17 implements InfoCallback {

	final Audio552618 outer;
	final AudioItem item;

	Audio552618$17(Audio552618 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackmetadata != null)
		{
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoYear = trackmetadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
