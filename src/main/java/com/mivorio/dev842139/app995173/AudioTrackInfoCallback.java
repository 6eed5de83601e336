/*
 * Receives track metadata for one AudioItem and fills the track-info fields of Audio552618. Title
 * and description come from the item, and title, artist and album come from the metadata. It then
 * ends the lookup, resets the scroll, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app995173;

final class AudioTrackInfoCallback implements InfoCallback {
    final Audio552618 audio;
    final AudioItem targetItem;

    AudioTrackInfoCallback(Audio552618 audio, AudioItem targetItem) {
        this.audio = audio;
        this.targetItem = targetItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata info) {
        audio.removeDialog(3);
        Audio552618.endTrackInfoLookup(audio);
        audio.trackInfoTitle = targetItem.title;
        // A null result blanks all three metadata fields, so values left from an earlier track are
        // not shown.
        if (info != null) {
            audio.infoTitle = info.title;
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = targetItem.description;
        Audio552618.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
