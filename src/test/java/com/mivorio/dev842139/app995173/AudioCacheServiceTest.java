/*
 * Exercises AudioCacheService end to end against a local loopback HTTP server. Intents or direct
 * calls start downloads, deletes, saves, loads and merges, and every outcome is read back from the
 * broadcasts the service sends. A Services.Recorder set up before each test collects those
 * broadcasts in arrival order, and Services.await waits on a condition. Tests check status
 * sequences, files on disk, the foreground notification, and how named cache files are selected,
 * saved, registered, loaded and merged.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import loopback.LoopbackServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven through its intents and its binder, with its services run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * SLOW is the URI used wherever a test must see a download still in progress, such as progress
     * updates or cancelling it.
     */
    static final String REMOTE = "http://localhost:" + LoopbackServer.PORT + "/audio/remote.wav";
    private static final String SLOW = "http://localhost:" + LoopbackServer.PORT + "/slow/audio/remote.wav";
    /**
     * Action, extra and broadcast names are these prefixes plus a suffix such as DOWNLOAD,
     * FROM_URI or STATUS_CHANGE.
     */
    private static final String ACTION = "com.mivorio.dev842139.app995173.AudioCache.action.";
    private static final String EXTRA = "com.mivorio.dev842139.app995173.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app995173.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Services.Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every service broadcast is recorded, so tests can assert on exact order and count, not
        // only presence.
        broadcasts = new Services.Recorder(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "DOWNLOADING");
    }

    /**
     * Starts the service with an action and a URI only; cache() returns the service instance that
     * the assertions then query directly.
     */
    private void send(String action, String uri) {
        app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private static AudioCacheService cache() {
        return Services.get(AudioCacheService.class);
    }

    private void awaitBroadcast(String name) {
        Services.await(() -> broadcasts.has(name));
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedAndFiresAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay is requested with a PendingIntent, which the test later finds among the app's
        // broadcasts once the download ends.
        app.startService(new Intent(ACTION + "DOWNLOAD").setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", SLOW)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The start intent is run before checking that the service went foreground with the
        // download notification.
        Services.runStarted();
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until some posted notification carries a positive progress extra, so progress is
        // shown during the download and not only at its end.
        Services.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.extras.getInt("android.progress") > 0));
        awaitBroadcast("DOWNLOADED");

        // Expected order: STATUS_CHANGE to QUEUED, STATUS_CHANGE to DOWNLOADING, the DOWNLOADING
        // broadcast, STATUS_CHANGE to DOWNLOADED, then DOWNLOADED with the target path. The
        // indices 0, 1, 3 and 4 below read from this list.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts.names());
        assertEquals("QUEUED", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        String path = broadcasts.received.get(4).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache().getItemPath(SLOW), path);
        // The stored file must match byte for byte the file the loopback server serves for that
        // path.
        assertArrayEquals(Files.readAllBytes(new File("stubs/loopback/www/audio/remote.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isStored(SLOW));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void storedItemAnswersAlreadyInCacheHtmlEndsInErrorAndARunningDownloadCancels() {
        send("DOWNLOAD", REMOTE);
        awaitBroadcast("DOWNLOADED");
        // A second DOWNLOAD of a stored URI answers ALREADY_IN_CACHE instead of downloading again,
        // leaves the item READY and ends the foreground.
        send("DOWNLOAD", REMOTE);
        awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(CacheItem.CacheStatus.READY, cache().getItem(REMOTE).status);
        assertTrue(shadowOf(cache()).isForegroundStopped());

        String page = "http://localhost:" + LoopbackServer.PORT + "/index.html";
        // An HTML page is not accepted as audio: the item ends in ERROR, the error's FILE extra
        // names text/html, and no file is left behind.
        send("DOWNLOAD", page);
        awaitBroadcast("ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(page).status);
        assertTrue(broadcasts.received.get(broadcasts.names().indexOf("ERROR")).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(cache().getItemPath(page)).exists());

        String slow = SLOW;
        send("DOWNLOAD", slow);
        Services.await(() -> cache().getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        // Cancelling a download in progress must remove both the final path and its .part file.
        cache().cancelDownload(slow);
        Services.await(() -> cache().getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(cache().getItemPath(slow)).exists());
        assertFalse(new File(cache().getItemPath(slow) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() {
        send("DOWNLOAD", REMOTE);
        awaitBroadcast("DOWNLOADED");
        String path = cache().getItemPath(REMOTE);
        send("DELETE", REMOTE);
        awaitBroadcast("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache().isStored(REMOTE));
        assertEquals(CacheItem.CacheStatus.READY, cache().getItem(REMOTE).status);

        broadcasts.received.clear();
        send("DOWNLOAD", REMOTE);
        awaitBroadcast("DOWNLOADED");
        // deleteCache returns true at once, and the DELETED broadcast is awaited only after the
        // service is destroyed.
        assertTrue(cache().deleteCache(REMOTE));
        Services.destroy(AudioCacheService.class);
        awaitBroadcast("DELETED");
    }

    /**
     * Sends SAVE_CACHE for a named file; with onlyIfChanged true, nothing is saved when the cache
     * has not changed since the last save.
     */
    private void saveCache(String filename, boolean onlyIfChanged) {
        app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        Services.runStarted();
    }

    @Test
    public void selectedCacheIsSavedWhenChangedAndLoadsBackInANewService() {
        // Selecting a.dat before its file exists is answered with ERROR. The download that follows
        // changes the cache, and a SAVED broadcast arrives without any explicit save request.
        cache().selectCache("a.dat");
        awaitBroadcast("ERROR");
        send("DOWNLOAD", REMOTE);
        awaitBroadcast("DOWNLOADED");
        Services.await(() -> broadcasts.has("SAVED"));
        broadcasts.received.clear();
        saveCache("a.dat", true);
        // A condition that is already true only gives started work a turn to run before the test
        // asserts that no SAVED arrived.
        Services.await(() -> true);
        assertFalse(broadcasts.has("SAVED"));
        saveCache("a.dat", false);
        awaitBroadcast("SAVED");
        assertTrue(app.getFileStreamPath("a.dat").exists());

        Services.destroy(AudioCacheService.class);
        // a.dat is unregistered before each LOAD_CACHE, and each time the test waits for getCache
        // to return it again, so loading from the saved file is checked twice.
        AudioCacheService.registerCache("a.dat", null);
        broadcasts.received.clear();
        app.startService(new Intent(ACTION + "LOAD_CACHE").setClass(app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "a.dat"));
        Services.await(() -> AudioCacheService.getCache("a.dat") != null);
        AudioCacheService.registerCache("a.dat", null);
        app.startService(new Intent(ACTION + "LOAD_CACHE").setClass(app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "a.dat"));
        Services.await(() -> AudioCacheService.getCache("a.dat") != null);
        // Loading does not select the cache: REMOTE is present only once a.dat is selected.
        assertFalse(cache().hasItem(REMOTE));
        cache().selectCache("a.dat");
        assertTrue(cache().isStored(REMOTE));
    }

    @Test
    public void mergeFoldsAnOlderCacheInDeletesItAndSkipsMissingNames() throws Exception {
        // old.dat is written directly with AudioCacheMap.save, so the merge reads a file the
        // service never held in memory.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFilename("http://old/song.wav", "song.wav");
        old.setItemDownloaded("http://old/song.wav", true);
        old.save(app, "old.dat");
        cache().selectCache("current.dat");
        // The merge folds old.dat's items into the selected cache and announces LOADED; afterwards
        // the file is deleted and getCache no longer returns it.
        cache().mergeCache("old.dat");
        awaitBroadcast("LOADED");
        Services.await(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(cache().isStored("http://old/song.wav"));
        assertNull(AudioCacheService.getCache("old.dat"));

        Services.Recorder loader = new Services.Recorder("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A missing merge source is reported by the loader with FILE_NOT_FOUND; a second merge of
        // the same name starts no service at all.
        cache().mergeCache("missing.dat");
        Services.await(() -> loader.has("FILE_NOT_FOUND"));
        cache().mergeCache("missing.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForACacheThatIsNoLongerLoadedIsRecordedInItsFile() throws Exception {
        cache().selectCache("a.dat");
        // The download starts while a.dat is selected, but b.dat is selected before it ends, so
        // the result must go into a.dat's file rather than the current map.
        cache().download(REMOTE, false, false, null);
        cache().selectCache("b.dat");
        awaitBroadcast("DOWNLOADED");
        assertFalse(cache().hasItem(REMOTE));
        // After a.dat is unregistered, its saved file alone shows the item stored with status
        // DOWNLOADED.
        AudioCacheService.registerCache("a.dat", null);
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat", 10);
        assertTrue(saved.isStored(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(REMOTE).status);

        Services.Recorder downloader = new Services.Recorder("com.mivorio.dev842139.app995173.FileDownloader.broadcast.ERROR");
        // A failed download for a cache that is no longer selected is still reported by
        // FileDownloader, and the foreground still ends.
        cache().download("http://localhost:" + LoopbackServer.PORT + "/index.html", false, false, null);
        cache().selectCache("c.dat");
        Services.await(() -> downloader.has("ERROR"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aPendingKeyIsDownloadedOnceAndTheForegroundEndsWithTheLastDownload() {
        // Two requests for the same key both return true, but only one downloader start is queued;
        // the test runs that one by hand.
        assertTrue(cache().download(SLOW, false, false, null));
        assertTrue(cache().download(SLOW, false, false, null));
        Intent downloader = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        app.startService(downloader);
        String second = SLOW + "?second";
        // A second key queued while the first download runs keeps the service in the foreground
        // until that last download is stored.
        cache().queueDownload(second);
        Services.await(() -> cache().isStored(SLOW));
        assertFalse(shadowOf(cache()).isForegroundStopped());
        Services.await(() -> cache().isStored(second));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
