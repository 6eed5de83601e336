/*
 * Runs the same load, save, expand and cancel checks against each of eight playlist manager
 * services. The managers differ only in the prefix of their actions, extras and broadcasts, which
 * the constructor derives from the class name, and in the static methods that hold their shared
 * playlist, which are found by reflection. run clears the recorded broadcasts, starts one action
 * and waits through Services.await until a named result broadcast arrives. Each test therefore
 * depends on the order in which queued starts reach the manager.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import loopback.LoopbackServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each of the eight playlist managers, started with its own actions. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The name pattern labels each run with its manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> manager : new Class<?>[]{Audio552618_PlaylistManager.class, Audio552874_PlaylistManager.class,
                Audio552878_PlaylistManager.class, Audio552890_PlaylistManager.class, Audio552914_PlaylistManager.class,
                Audio553067_PlaylistManager.class, Audio553070_PlaylistManager.class, Audio553073_PlaylistManager.class}) {
            managers.add(new Object[]{manager});
        }
        return managers;
    }

    /**
     * Keys for the manager's own extras; PLAYER_EXTRA is the audio service's prefix, used when a
     * test sends a play request.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app995173.PlaylistManager.extra.";
    private static final String PLAYER_EXTRA = "com.mivorio.dev842139.app995173.extra.";

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private Services.Recorder broadcasts;

    public PlaylistManagerTest(Class<? extends Service> manager) {
        this.manager = manager;
        // For Audio552874_PlaylistManager this gives
        // "com.mivorio.dev842139.app995173.Audio552874.PlaylistManager.", to which "action.LOAD"
        // or "broadcast.PLAYLIST_LOADED" is appended.
        prefix = "com.mivorio.dev842139.app995173." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        LoopbackServer.start();
        broadcasts = new Services.Recorder(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /** The manager's static method that takes the shared playlist, or that gives it when shared is false. */
    private Method sharedPlaylist(boolean set) {
        // The setter is the static method whose only parameter is a Playlist, and the getter is
        // the static method with no parameters that returns one. The first match is returned, so a
        // manager must declare only one method of each shape. setAccessible lets non-public
        // methods be called.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (set ? Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no shared playlist method");
    }

    private void share(Playlist playlist) throws Exception {
        // Called with a null receiver because the method is static.
        sharedPlaylist(true).invoke(null, playlist);
    }

    private Playlist shared() throws Exception {
        return (Playlist) sharedPlaylist(false).invoke(null);
    }

    /** Starts the action and waits for the named broadcast, which it returns. */
    private Intent run(String action, Intent extras, String broadcast) {
        // Clearing first means an earlier broadcast of the same name cannot satisfy the wait or
        // the lookup.
        broadcasts.received.clear();
        app.startService(new Intent(prefix + "action." + action).setClass(app, manager).putExtras(extras));
        Services.await(() -> broadcasts.has(broadcast));
        // Returns the first broadcast of that name received since the clear.
        return broadcasts.received.get(broadcasts.names().indexOf(broadcast));
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void loadsAFreshPlaylistAndReportsStaleMissingAndCancelledLoads() throws Exception {
        List<AudioItem> tracks = new ArrayList<>(List.of(new AudioItem("audio/sample.wav", "Morning Tone", "", AudioItem.TrackType.ASSET)));
        share(new Playlist("Audio552618/playlist_0", tracks));
        // Saves the shared playlist, then clears it so the load below has to fill it in again.
        run("SAVE", file("p.json"), "PLAYLIST_SAVED");
        share(null);

        Intent loaded = run("LOAD", file("p.json"), "PLAYLIST_LOADED");
        assertEquals("Audio552618/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Morning Tone", shared().getItem(0).title);

        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load reports
        // STALE.
        Thread.sleep(5);
        assertEquals("STALE", run("LOAD", file("p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", run("LOAD", file("missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // "{}" is valid JSON but holds no playlist, so the load fails with ERROR_LOADING instead
        // of NOT_FOUND.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{}".getBytes());
        assertEquals("ERROR_LOADING", run("LOAD", file("bad.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // CANCEL is only queued here; the await inside run starts it before the LOAD, and the load
        // then reports CANCELLED_LOADING in an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        app.startService(new Intent(prefix + "action.CANCEL").setClass(app, manager));
        assertEquals("CANCELLED_LOADING", run("LOAD", file("p.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheResourceArraysForThePlayerSavesTheResultAndReportsACancelOnce() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio552618/playlist_0";
        share(builder.build());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = Services.get(AudioService.class);
        // Asks the player for index 3 of the playlist id before the expand fills the playlist in;
        // the test later waits for that request to play.
        app.startService(new Intent(player.getPlayAction()).setClass(app, AudioService.class)
                .putExtra(PLAYER_EXTRA + "TRACK_INDEX", 3).putExtra(PLAYER_EXTRA + "PLAYLIST_ID", builder.id));
        // Names the four array resources to expand from, and has the manager save the result to
        // e.json afterwards.
        Intent expand = file("e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552618_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552618_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552618_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552618_track_types);
        assertEquals("Audio552618/playlist_0", run("EXPAND", expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Services.await(() -> broadcasts.has("PLAYLIST_SAVED"));
        // After expanding, the shared playlist has 5 items and index 3 is "Night Tone".
        assertEquals(5, shared().size());
        assertEquals("Night Tone", shared().getItem(3).title);
        assertTrue(app.getFileStreamPath("e.json").exists());
        // The earlier play request for index 3 is carried out once the expanded playlist is
        // available.
        Services.await(player::isPlaying);
        assertEquals("Night Tone", player.getNowPlayingText());

        share(null);
        // With no shared playlist, the expand ends in an ERROR broadcast that has no playlist id.
        assertNull(run("EXPAND", expand, "ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));

        share(builder.build());
        app.startService(new Intent(prefix + "action.CANCEL").setClass(app, manager));
        assertEquals("CANCELLED_EXPANDING", run("EXPAND", expand, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // Keeps the services running for 1.5 s after the cancel so that any repeated ERROR would
        // be recorded; exactly one is allowed.
        Services.settle();
        assertEquals(1, Collections.frequency(broadcasts.names(), "ERROR"));
    }
}
