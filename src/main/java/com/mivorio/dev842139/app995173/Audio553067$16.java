package com.mivorio.dev842139.app995173;

final class Audio553067$16 implements DownloadTask.TrackLoadListener
{
	final Audio553067 outer;
	
	final AudioItem item;
	
	Audio553067$16(Audio553067 this$0, AudioItem item)
	{
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		Audio553067.access$3300(outer, item, ti);
	}

	@Override
	public final void onError(String trackTitle, int errorCode)
	{
		// Only codes -3 and -1 record the title. Any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
			outer.failedTrackTitle = trackTitle;
	}
}
