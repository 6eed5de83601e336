package com.mivorio.dev842139.app995173;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A track-info lookup, run off the main thread. Its listener hears the result unless the lookup
 * was cancelled; a lookup that fails gives the empty result.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioResult> {

    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        listener.onTrackInfo(result);
    }

    /**
     * The title a WAV file names in its LIST INFO chunk (INAM), as a result; the empty result when
     * it names none. The stream is closed.
     */
    static AudioResult readTitle(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return AudioResult.empty();
            }
            in.readFully(new byte[8]);
            while (true) {
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("LIST")) {
                    // A LIST chunk holds its type and then sub-chunks, read in turn when it is INFO.
                    in.readFully(id);
                    if (!"INFO".equals(new String(id, "US-ASCII"))) {
                        skip(in, size - 4 + (size & 1));
                    }
                } else if (chunk.equals("INAM")) {
                    byte[] name = new byte[size];
                    in.readFully(name);
                    return new AudioResult(new String(name, "UTF-8").replace("\u0000", "").trim());
                } else {
                    skip(in, size + (size & 1));
                }
            }
        } catch (EOFException e) {
            return AudioResult.empty();
        }
    }

    private static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
