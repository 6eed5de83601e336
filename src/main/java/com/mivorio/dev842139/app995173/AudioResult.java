/*
 * Carries a lookup's outcome to its listener. The counters are set on the fields after
 * construction and stay 0 in the empty result.
 */
package com.mivorio.dev842139.app995173;

/**
 * What a track-info lookup found: a live stream's server statistics and the song it plays, or the
 * title a file names. The empty result, a single instance, stands for nothing found.
 */
final class AudioResult {

    private static final AudioResult EMPTY = new AudioResult("");

    /** Non-zero while the stream is on the air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Only the title is fixed at construction; the statistics can be filled in afterwards.
     */
    private final String songTitle;

    AudioResult(String songTitle) {
        this.songTitle = songTitle;
    }

    static AudioResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
