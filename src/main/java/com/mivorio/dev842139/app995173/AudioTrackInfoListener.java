/*
 * Fills the owner's track-info fields for one item from the item and from the loaded metadata,
 * then shows dialog 2; the Shoutcast field is always cleared.
 */
package com.mivorio.dev842139.app995173;

final class AudioTrackInfoListener implements InfoCallback {
    final AudioItem item;

    final Audio552618 outer;

    AudioTrackInfoListener(Audio552618 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        Audio552618.endTrackInfoLookup(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Title and description always come from the item, and artist, album and genre come from
        // the metadata; a null result leaves those three as empty strings, so the dialog never
        // shows values from an earlier track.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoGenre = trackMetadata.genre;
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
