/*
 * Callback that, once track metadata arrives, closes dialog 3, ends the lookup, fills the outer
 * object's track-info fields from the item and the metadata, and shows dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class Audio553070$17 implements InfoCallback {
	final Audio552618 outer;
	final AudioItem item;
	
	Audio553070$17(Audio552618 audio, AudioItem audioItem){outer = audio; item = audioItem;}
	
	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);

		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.infoTitle = metadata.title;
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
		} else {
			// Null metadata blanks these three fields rather than keeping values from an earlier
			// lookup.
			outer.infoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription=item.description;		

		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
