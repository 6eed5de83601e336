package com.mivorio.dev842139.app995173;

final class AudioTrackInfoCallback implements InfoCallback {
    final Audio552890 audio;
    final AudioItem targetItem;

    AudioTrackInfoCallback(Audio552890 __audio, AudioItem __targetItem) {
        audio = __audio;
        targetItem = __targetItem;
    }

    @Override
    public final void onInfo(TrackMetadata info) {
        audio.removeDialog(3);
        Audio552890.dismissLoading(audio);
        audio.infoPath = targetItem.path;
        // With null metadata the title, artist and album are blanked. The comment is cleared in
        // both cases.
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = targetItem.description;
        Audio552890.bindTrackFields(audio);
        // The loaded flag is set after the fields are bound and before dialog 2 is shown.
        audio.infoLoaded = true;
        Audio552890.resetTrackPlayback(audio);
        audio.showDialog(2);
    }
}
