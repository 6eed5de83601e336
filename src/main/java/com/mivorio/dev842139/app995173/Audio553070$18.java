/*
 * Runnable that closes dialog 3, ends the track-info lookup and shows dialog 2 with only the
 * item's title and description, blanking every other track-info field.
 */
package com.mivorio.dev842139.app995173;

final class Audio553070$18 implements Runnable {
	final Audio552618 outer;
	final AudioItem item;
	
	Audio553070$18(Audio552618 audio, AudioItem audioItem){outer = audio; item = audioItem;}
	

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio552618.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;  
		outer.infoTitle = ""; 
		outer.trackInfoArtist = ""; 
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription=item.description;
		Audio552618.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true; 
		outer.showDialog(2);
	}
}
