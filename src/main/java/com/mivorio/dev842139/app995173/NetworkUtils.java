package com.mivorio.dev842139.app995173;

import android.os.Environment;

/** Whether downloads can be kept: the cache keeps its files on external storage. */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /** External storage can be written. */
    static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** External storage can be read. */
    static boolean canReadCache() {
        return isDownloadAllowed() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
