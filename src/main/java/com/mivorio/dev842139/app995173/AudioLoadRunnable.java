/*
 * Shows the track-info dialog for one item using only the item's own title and description, after
 * closing dialog 3 and ending the lookup.
 */
package com.mivorio.dev842139.app995173;

final class AudioLoadRunnable implements Runnable {
    final AudioItem item;

    final Audio552618 outer;

    AudioLoadRunnable(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio552618.endTrackInfoLookup(this.outer);
        // Only title and description come from the item; the other fields are cleared.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Every field is filled before showDialog(2) so that the dialog reads this item's values.
        Audio552618.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
