package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio552874$19
	implements Runnable
{

	final Audio552874 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio552874$19(Audio552874 audio)
	{
		this$0 = audio;
	}
}
