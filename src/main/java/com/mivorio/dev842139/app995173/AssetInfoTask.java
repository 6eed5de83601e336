/*
 * Runs on a background thread of the track-info task: it opens a bundled asset's stream and hands
 * it to the inherited title reader.
 */
package com.mivorio.dev842139.app995173;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the title that a bundled track names. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor passed to execute is read.
            return readTitle(assets[0].createInputStream());
        } catch (IOException e) {
            // An unreadable asset gives the shared empty result rather than null.
            return AudioResult.empty();
        }
    }
}
