package com.mivorio.dev842139.app995173;

final class Audio553073$17 implements InfoCallback {
    final /* synthetic */ Audio553073 outer;
    final /* synthetic */ AudioItem val$ai;

    Audio553073$17(Audio553073 audio553073, AudioItem audioItem) {
        this.outer = audio553073;
        this.val$ai = audioItem;
    }

    @Override
    public final void onInfo(TrackMetadata tm) {
        this.outer.removeDialog(3);
        Audio553073.access$5300(this.outer);
        this.outer.trackTitle = this.val$ai.title;
        // Without metadata, artist, album and genre are cleared so values from an earlier track
        // are not shown.
        if (tm != null) {
            this.outer.trackArtist = tm.artist;
            this.outer.trackAlbum = tm.album;
            this.outer.trackGenre = tm.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        // Title and description always come from the audio item, never from the metadata.
        this.outer.trackDescription = this.val$ai.description;
        Audio553073.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        Audio553073.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
