/*
 * Fetches a stream server's stats page on the AsyncTask worker thread and turns its
 * comma-separated body into an AudioResult; any network or number-format failure gives the empty
 * result, which the base class passes to the listener.
 */
package com.mivorio.dev842139.app995173;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's stats page, /7.html, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        try {
            return parse(NetworkUtils.readText(new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openStream()));
        } catch (IOException e) {
            return AudioResult.empty();
        }
    }

    /** The statistics a stats page gives, the empty result when it gives none. */
    static AudioResult parse(String page) {
        // Takes the text between <body> and </body> across lines and in any case; a page without a
        // body tag is used whole.
        String body = page.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 keeps commas of the song title in the last field: "5,1,9,100,7,128,A, B"
        // gives the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return AudioResult.empty();
        }
        try {
            AudioResult result = new AudioResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return AudioResult.empty();
        }
    }
}
