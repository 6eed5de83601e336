/*
 * Runnable that closes dialog 3, ends the lookup and opens dialog 2. It shows only the item's
 * title and description, with every metadata field set to the empty string.
 */
package com.mivorio.dev842139.app995173;

final class Audio553073$18 implements Runnable {
    final Audio552618 outer;
    final AudioItem item;

    Audio553073$18(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio552618.endTrackInfoLookup(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio552618.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
