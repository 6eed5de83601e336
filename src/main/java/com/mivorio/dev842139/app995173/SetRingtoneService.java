/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from the extras, registers a media-store entry in the public folder
 * that matches the type, copies the track's bytes into it through open, and makes that entry the
 * default for the type. On Android Q and later the media store creates the file and supplies its
 * output stream; on earlier versions the service writes the file itself and registers its path.
 * The outcome goes out as a local broadcast whose action is PREFIX followed by the result name.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): it copies the track, from the app's assets, the download cache's file or the server, into
 * the shared folder of that kind of sound, registered with the media store, and sets it.
 * Then it broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev842139.app995173.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra defaults to the ringtone type, so the ringtone folder and
        // the IS_RINGTONE flag apply.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless an entry was registered and set as the default, so every failure path
        // reaches the same broadcast below.
        String result = "ERROR";
        try {
            // Alarm and notification types pick their own folders; any other type value, unknown
            // ones included, falls back to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The sound keeps the URI's last path segment as its file name, e.g. "chime.mp3" for
            // "sounds/chime.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName maps the file extension to a MIME type and returns null for
            // an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For each of the three known types exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri registered;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                registered = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert returns null, out stays null, the copy is skipped and the result
                // remains ERROR.
                out = registered != null ? getContentResolver().openOutputStream(registered) : null;
            } else {
                File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; a folder that still does not exist surfaces as
                // a FileNotFoundException, an IOException, from the FileOutputStream below.
                sound.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, sound.getPath());
                out = new FileOutputStream(sound);
                // Here the file is opened before the insert, so when the insert returns null the
                // bytes are still copied but the result stays ERROR.
                registered = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getPath()), values);
            }
            if (out != null) {
                // try-with-resources closes both the source and the output stream, including when
                // a read or a write throws.
                try (InputStream in = open(item, folder); OutputStream copy = out) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        copy.write(buffer, 0, n);
                    }
                }
            }
            // Reached only when the copy finished without throwing, because an IOException jumps
            // straight to the catch.
            if (registered != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, registered);
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            // Failures are only logged; listeners learn of them through the ERROR broadcast below.
            e.printStackTrace();
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, because a filter matches only when
        // it contains every category of the intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's bytes: a bundled asset from the folder, else the cache's file, else the server's. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from "folder/uri", e.g. "sounds/bell.mp3" for folder "sounds", or
            // from the uri alone when folder is null or empty.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A track that is not an asset comes from the cache file AudioCacheMap names for its URI
        // when that file exists, otherwise it is streamed from its URL.
        File cached = new File(AudioCacheMap.getCacheDirectory(), AudioCacheMap.createFilename(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
