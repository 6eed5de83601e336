package com.mivorio.dev842139.app995173;

final class AudioTrackResetRunnable implements Runnable {
    final Audio552618 audio;
    final AudioItem targetItem;

    AudioTrackResetRunnable(Audio552618 __audio, AudioItem __targetItem) {
        audio = __audio;
        targetItem = __targetItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio552618.access$5300(audio);
        // The metadata fields are always blank.
        audio.trackInfoTitle = targetItem.title;
        audio.infoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = targetItem.description;
        Audio552618.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
