/*
 * As an IntentService, download requests queue up and are handled one at a time on a single worker
 * thread. Cancel requests are recorded in onStartCommand on the main thread before they join that
 * queue. The shared cancelTimes map links the two sides: onHandleIntent compares the request's
 * TIMESTAMP with the latest cancel for its URI before it connects and again after every read.
 * Bytes go to a ".part" file beside the target, which is renamed into place only when the download
 * is complete.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS as the bytes arrive, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. CANCEL drops the
 * requests for its URI made up to its TIMESTAMP, the running one among them.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name; the same names are read from requests and written into the
     * broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app995173.extra.";
    /**
     * send appends DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR to this prefix to form
     * the broadcast action.
     */
    private static final String BROADCAST = "com.mivorio.dev842139.app995173.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app995173.FileDownloader.action.CANCEL";

    /** Bytes between two PROGRESS broadcasts. */
    private static final int PROGRESS_STEP = 8 * 1024;

    /** For each URI, the time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the worker thread that IntentService starts.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, so that the download running on the worker sees it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped with the current time, so it drops every
            // request for the URI made up to now. A later cancel for the same URI replaces the
            // earlier time. FROM_URI must be present, because ConcurrentHashMap rejects a null
            // key.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent still joins the queue, where onHandleIntent drops it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // A cancel in the same millisecond counts: a request at 1000 is cancelled by a cancel at
        // 1000 but not by one at 999. A request without TIMESTAMP reads as 0, so any recorded
        // cancel for its URI drops it.
        return cancelled != null && cancelled >= requested;
    }

    private void send(Intent reply, String name) {
        // Copying reply keeps later putExtra calls on reply out of a broadcast that has already
        // been sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).setAction(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        Intent reply = new Intent().putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // A request cancelled while it waited in the queue ends here, before any connection is
        // made.
        if (isCancelled(uri, requested)) {
            send(reply, "CANCELLED");
            return;
        }
        File file = new File(path);
        File part = new File(path + ".part");
        // A file already there is kept unless OVERWRITE asks for it to be fetched again.
        if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply, "DOWNLOADING");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 becomes an IOException, and so an ERROR broadcast
                // carrying the code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
                // missing Content-Type becomes "", which the refused list can also name.
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server gives no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                file.getParentFile().mkdirs();
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[1024];
                    long done = 0;
                    long reported = 0;
                    // The loop ends at end of stream, or after a read that finds a cancel; the
                    // bytes of that read have already been written.
                    for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // With 1024-byte reads, PROGRESS goes out at 8192, 16384 and so on.
                        // Shorter reads can push a report past a multiple, and the next step is
                        // then counted from the reported total.
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            send(new Intent(reply).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                        }
                        cancelled = isCancelled(uri, requested);
                    }
                }
                // A cancelled download leaves no ".part" file and does not touch a file already at
                // path.
                if (cancelled) {
                    part.delete();
                    send(reply, "CANCELLED");
                    return;
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot write " + path);
                }
            } catch (IOException e) {
                // Any IOException, from the connection, the stream or the checks above, removes
                // the partial file and sends ERROR with the exception's message.
                part.delete();
                send(reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
                return;
            } finally {
                // This runs on every exit, the early returns included.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // AUTOPLAY and AUTOPLAY_INTENT are added only to DOWNLOADED, whether the file was fetched
        // just now or an existing one was kept.
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        send(reply, "DOWNLOADED");
    }
}
