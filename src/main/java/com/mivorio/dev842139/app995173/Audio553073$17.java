/*
 * Callback for a finished metadata lookup. It closes dialog 3, ends the lookup on the outer
 * activity, and fills its track-info fields from the metadata and the item's title and
 * description. It then resets the scroll and opens dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class Audio553073$17 implements InfoCallback {
    final Audio552618 outer;
    final AudioItem item;

    Audio553073$17(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata tm) {
        this.outer.removeDialog(3);
        Audio552618.endTrackInfoLookup(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (tm != null) {
            this.outer.trackInfoArtist = tm.artist;
            this.outer.trackInfoAlbum = tm.album;
            this.outer.trackInfoGenre = tm.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio552618.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
