package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio552914$19 implements Runnable {
	final Audio552618 this$0;

	Audio552914$19(Audio552618 audio552914) {
		this$0 = audio552914;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message shows.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
