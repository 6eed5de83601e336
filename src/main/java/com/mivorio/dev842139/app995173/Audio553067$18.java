package com.mivorio.dev842139.app995173;

final class Audio553067$18 implements Runnable
{
	final Audio553067 outer;
	
	final AudioItem item;
	
	Audio553067$18(Audio553067 this$0, AudioItem item)
	{
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the metadata callback with no metadata, but here access$5500 runs before
		// the fields are filled.
		outer.removeDialog(3);
		Audio553067.access$5300(outer);
		Audio553067.access$5500(outer);
		outer.infoItemTitle = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audio553067.access$5100(outer);
		// Set before showDialog so the dialog is built with the cleared fields.
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
