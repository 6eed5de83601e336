/*
 * Runs on IntentService's worker thread, one intent at a time. It parses a saved cache file into a
 * map sized by AudioCacheService's default, and publishes that map through AudioCacheService's
 * registry so that other services can fetch it by file name.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory and registers the map under that
 * name with AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app995173.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app995173.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registration happens only when the whole file parses, so a missing or malformed file
            // leaves any earlier map registered under that name untouched.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result word, as in ...broadcast.LOADED. The MERGE_AND_DELETE flag
        // is only echoed here, and it is false when absent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
