/*
 * Opens the URL on the AsyncTask worker thread and parses its stream as WAV through readTitle,
 * which closes it; a malformed URL or an I/O failure gives the empty result.
 */
package com.mivorio.dev842139.app995173;

import java.io.IOException;
import java.net.URL;

/** Reads the title that a track on a server names. */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        try {
            return readTitle(new URL(uris[0]).openStream());
        } catch (IOException e) {
            return AudioResult.empty();
        }
    }
}
