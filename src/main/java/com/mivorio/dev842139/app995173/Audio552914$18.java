/*
 * Fallback that shows the item's title and description in dialog 2 with artist, album, year and
 * shoutcast blank. It uses the same close, end-lookup and reset steps as the metadata callback.
 */
package com.mivorio.dev842139.app995173;

final class Audio552914$18 implements Runnable {
	final Audio552618 outer;
	final AudioItem item;

	Audio552914$18(Audio552618 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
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
}
