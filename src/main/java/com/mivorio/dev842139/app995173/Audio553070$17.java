package com.mivorio.dev842139.app995173;

final class Audio553070$17 implements InfoCallback {
	final Audio553070 outer;
	final AudioItem item;
	
	Audio553070$17(Audio553070 o, AudioItem i){outer = o; item=i;}
	
	@Override
	public final void onInfo(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio553070.access$5300(outer);

		outer.infoName = item.name;
		// Null metadata shows empty fields, so nothing from a previously shown item remains.
		if (metadata != null) {
			outer.infoTitle = metadata.title;
			outer.infoArtist = metadata.artist;
			outer.infoAlbum = metadata.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoExtra = "";
		outer.infoLocation=item.location;		

		Audio553070.access$5100(outer);
		// The flag is set before showDialog(2) is called.
		outer.infoDialogShown = true;
		Audio553070.access$5500(outer);
		outer.showDialog(2);
	}
}
