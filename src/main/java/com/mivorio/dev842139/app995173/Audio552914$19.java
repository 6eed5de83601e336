/*
 * Failure path of the track info lookup: it closes dialog 3 and shows a long toast saying no track
 * info was found.
 */
package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio552914$19 implements Runnable {
	final Audio552618 outer;

	Audio552914$19(Audio552618 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed before the message shows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
