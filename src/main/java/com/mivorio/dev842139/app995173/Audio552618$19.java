/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio552618$19
	implements Runnable
{

	final Audio552618 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio552618$19(Audio552618 audio)
	{
		outer = audio;
	}
}
