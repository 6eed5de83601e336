package com.mivorio.dev842139.app995173;

final class Audio553073$18 implements Runnable {
    final /* synthetic */ Audio552618 outer;
    final /* synthetic */ AudioItem val$ai;

    Audio553073$18(Audio552618 audio553073, AudioItem audioItem) {
        this.outer = audio553073;
        this.val$ai = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: every metadata field is blanked and only title and
        // description come from the item.
        this.outer.removeDialog(3);
        Audio552618.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$ai.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$ai.description;
        Audio552618.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
