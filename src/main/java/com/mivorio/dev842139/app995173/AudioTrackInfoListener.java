package com.mivorio.dev842139.app995173;

final class AudioTrackInfoListener implements InfoCallback {
    final AudioItem item;

    final Audio552878 outer;

    AudioTrackInfoListener(Audio552878 audio552878, AudioItem audioItem) {
        this.outer = audio552878;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app995173.InfoCallback
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.updatePlayer();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata leaves empty strings rather than nulls in the artist, album and genre
        // fields.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoGenre = trackMetadata.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setupNotification();
        // Info fields and the notification are set before playback starts here, unlike
        // AudioLoadRunnable, which starts playing first.
        this.outer.trackInfoReady = true;
        this.outer.startPlaying();
        this.outer.showDialog(2);
    }
}
