/*
 * A one-method callback through which a TrackMetadata result is delivered.
 */
package com.mivorio.dev842139.app995173;

/** Hears the metadata read for a track, null when there is none. */
interface InfoCallback {
    void onInfoLoaded(TrackMetadata metadata);
}
