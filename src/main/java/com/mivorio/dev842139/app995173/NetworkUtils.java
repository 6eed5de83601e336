/*
 * Static checks of the external storage state, read afresh on each call, and a helper that reads a
 * whole stream into a string.
 */
package com.mivorio.dev842139.app995173;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Whether downloads can be kept, as the cache keeps its files on external storage, and reading what arrives. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /** External storage can be written. */
    static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** External storage can be read. */
    static boolean canReadCache() {
        // Writable storage can also be read, so a mounted state passes before the read-only state
        // is tested.
        return isDownloadAllowed() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** The whole of a UTF-8 stream, its lines ended by "\n"; the stream is closed. */
    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Each line gets "\n" whatever its original ending: "a\r\nb" becomes "a\nb\n", and
                // an empty stream gives "".
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
