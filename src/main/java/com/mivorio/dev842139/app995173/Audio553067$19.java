package com.mivorio.dev842139.app995173;

import android.widget.Toast;

final class Audio553067$19 implements Runnable
{
    final Audio552618 outer;

    Audio553067$19(Audio552618 this$0)
    {
        outer = this$0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
