package com.mivorio.dev842139.app995173;

final class Audio553067$17 implements InfoCallback
{
	final Audio553067 outer;
	
	final AudioItem item;
	
	Audio553067$17(Audio553067 this$0, AudioItem item)
	{
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio553067.access$5300(outer);

		outer.infoItemTitle = item.title;
		// Null metadata blanks the fields so values from an earlier track never show.
		if (info != null)
		{
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		}
		else
		{
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoItemDescription = item.description;

		Audio553067.access$5100(outer);
		// Set before showDialog so the dialog is built with the fields above.
		outer.trackInfoReady = true;
		Audio553067.access$5500(outer);
		outer.showDialog(2);
	}
}
