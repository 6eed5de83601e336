/*
 * Runs as a foreground IntentService that handles one save request at a time. It looks up the map
 * that AudioCacheService has registered under the file name and writes it with AudioCacheMap.save.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files directory, in the foreground, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * It holds the same string as AudioCacheLoader's private extra, but this one is visible in the
     * package.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev842139.app995173.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service that writes a cache file, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // The channel must exist before this notification is shown, since Android 8 needs a
        // channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before its queued intents, so the service is in
        // the foreground for all of them.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When no map is registered under the name, the file is not touched and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        // Called once the queue has drained; the true flag also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
