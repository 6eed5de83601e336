/*
 * Callback for a completed track info lookup. It closes dialog 3, ends the lookup, fills the
 * activity's track info fields from the item and the metadata, resets the scroll and shows dialog
 * 2. Null metadata leaves artist, album and year empty.
 */
package com.mivorio.dev842139.app995173;

final class Audio552914$17 implements InfoCallback {
	final Audio552618 outer;
	final AudioItem item;

	Audio552914$17(Audio552618 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackmetadata) {
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoYear = trackmetadata.year;
		} else {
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
