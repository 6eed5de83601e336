/*
 * A plain holder of a track's tag strings, each null until it is set.
 */
package com.mivorio.dev842139.app995173;

/** The metadata a track names. */
final class TrackMetadata {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
