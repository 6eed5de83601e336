/*
 * Runnable that shows the track-info dialog for one AudioItem with no metadata. It ends the
 * lookup, fills title and description from the item, resets the scroll, and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class AudioTrackResetRunnable implements Runnable {
    final Audio552618 audio;
    final AudioItem targetItem;

    AudioTrackResetRunnable(Audio552618 audio, AudioItem targetItem) {
        this.audio = audio;
        this.targetItem = targetItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio552618.endTrackInfoLookup(audio);
        // The metadata fields are always blank.
        audio.trackInfoTitle = targetItem.title;
        audio.infoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = targetItem.description;
        // Follows the same steps as AudioTrackInfoCallback does for a null result.
        Audio552618.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
