package com.mivorio.dev842139.app995173;

final class AudioTrackResetRunnable implements Runnable {
    final Audio552890 audio;
    final AudioItem targetItem;

    AudioTrackResetRunnable(Audio552890 __audio, AudioItem __targetItem) {
        audio = __audio;
        targetItem = __targetItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio552890.dismissLoading(audio);
        // Unlike the info callback, playback is reset here before the fields are filled. The
        // metadata fields are always blank.
        Audio552890.resetTrackPlayback(audio);
        audio.infoPath = targetItem.path;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = targetItem.description;
        Audio552890.bindTrackFields(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
