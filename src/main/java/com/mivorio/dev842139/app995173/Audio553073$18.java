package com.mivorio.dev842139.app995173;

final class Audio553073$18 implements Runnable {
    final /* synthetic */ Audio553073 outer;
    final /* synthetic */ AudioItem val$ai;

    Audio553073$18(Audio553073 audio553073, AudioItem audioItem) {
        this.outer = audio553073;
        this.val$ai = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: every metadata field is blanked and only title and
        // description come from the item.
        this.outer.removeDialog(3);
        Audio553073.access$5300(this.outer);
        Audio553073.access$5500(this.outer);
        this.outer.trackTitle = this.val$ai.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.val$ai.description;
        Audio553073.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
