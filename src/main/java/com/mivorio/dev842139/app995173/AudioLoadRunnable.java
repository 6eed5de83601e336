package com.mivorio.dev842139.app995173;

final class AudioLoadRunnable implements Runnable {
    final AudioItem item;

    final Audio552878 outer;

    AudioLoadRunnable(Audio552878 audio552878, AudioItem audioItem) {
        this.outer = audio552878;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.updatePlayer();
        // Playback starts before the info fields are filled. Only title and description come from
        // the item; the other fields are cleared.
        this.outer.startPlaying();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setupNotification();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
