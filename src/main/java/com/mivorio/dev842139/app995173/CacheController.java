/*
 * Declares what the download cache offers its callers, every entry addressed by a key string.
 * StatusListener is the one-method hook through which a status change for a key is reported,
 * together with the new CacheStatus.
 */
package com.mivorio.dev842139.app995173;

import android.app.PendingIntent;

/** The download cache as its users drive it: items keyed by their URI, and the files behind them. */
interface CacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemSize(String key, int size);

    void setItemStatusAndSize(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void selectCache(String name);

    void mergeCache(String name);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isStored(String key);

    String getItemPath(String key);

    String getCacheDirectory();

    String getItemKey(String urlOrPath);
}
