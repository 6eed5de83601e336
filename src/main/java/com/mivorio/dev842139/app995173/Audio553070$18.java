package com.mivorio.dev842139.app995173;

final class Audio553070$18 implements Runnable {
	final Audio553070 outer;
	final AudioItem item;
	
	Audio553070$18(Audio553070 o, AudioItem i){outer = o; item=i;}
	

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio553070.access$5300(outer);
		Audio553070.access$5500(outer);
		// With no metadata, every field is reset for this item before the dialog is shown, so no
		// earlier values remain.
		outer.infoName = item.name;  
		outer.infoTitle = ""; 
		outer.infoArtist = ""; 
		outer.infoAlbum = "";
		outer.infoExtra = ""; 
		outer.infoLocation=item.location;
		Audio553070.access$5100(outer);
		outer.infoDialogShown = true; 
		outer.showDialog(2);
	}
}
