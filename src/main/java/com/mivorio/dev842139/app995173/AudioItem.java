/*
 * A parcelable track description: a URI, title, description and optional tags, plus a track type
 * that tells the player how to open the URI. Sameness is judged by URI and title.
 */
package com.mivorio.dev842139.app995173;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
final class AudioItem implements Parcelable {

    /** Where a track comes from; the names are those of the track-type resource arrays in lower case. */
    enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A playlist file that stands for the tracks it lists. */
        PLAYLIST;

        /**
         * Only a stream has no resume position; the player keeps no position for it.
         */
        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * A single shared instance, so a change made to it would show in every later empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    String uri;
    String title;
    String description;
    /**
     * artist, album and year are null until someone sets them; the constructor leaves them unset.
     */
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** The URI is a link worth sharing with the track, as every URI but an asset's is. */
    boolean sharesUri() {
        return trackType != TrackType.ASSET;
    }

    /** The same track: the same URI under the same title. */
    boolean isSameAs(AudioItem other) {
        // String.valueOf lets null titles be compared without a NullPointerException; uri must be
        // non-null on this side.
        return other != null && uri.equals(other.uri) && String.valueOf(title).equals(String.valueOf(other.title));
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and a track do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set, because name() is called on it.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Reads back the enum constant that writeToParcel wrote by name.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
