/*
 * Holds the changing state of one cached entry under a key that never changes. The fields are
 * package-visible and are written directly by the code that owns the cache.
 */
package com.mivorio.dev842139.app995173;

/** One entry of the download cache: the file downloaded for a URI and what is being done with it. */
final class CacheItem {

    enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One instance with key "" is shared by every empty() caller, so a write to its fields is seen
     * by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    /** The file's name in the cache directory, "" before one is chosen. */
    String fileName = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    int size;
    /** Where playback stopped, in milliseconds. */
    int playPosition;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
