/*
 * Runs one request at a time in the foreground, with the saver's notification. It updates a single
 * download's item and writes the whole map back. The reply intent is built before any work, so
 * SAVED and ERROR carry the same echoed extras.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the loaded one: the item
 * KEY gets the file at PATH and is marked downloaded, in the registered map of AUDIO_CACHE_FILENAME
 * or else in that file, which is then written. Broadcasts SAVED, with AUTOPLAY and AUTOPLAY_INTENT
 * echoed, or ERROR, each with KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Every extra name is this prefix plus the word, as in EXTRA + "KEY".
     */
    private static final String EXTRA = "com.mivorio.dev842139.app995173.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The cast picks the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT is echoed
        // as null.
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key).putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        String result = "ERROR";
        try {
            // The registered map is preferred, so the live map gets the change and the written
            // file keeps its other items.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the save below creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file name is kept, and AudioCacheMap resolves it against getCacheDirectory,
            // so PATH is expected to lie in that directory.
            map.setItemFilename(key, new File(path).getName());
            map.setItemDownloaded(key, true);
            // The status is set last, so a status listener sees an item that already has its file
            // and the downloaded flag.
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.setAction("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast." + result));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
