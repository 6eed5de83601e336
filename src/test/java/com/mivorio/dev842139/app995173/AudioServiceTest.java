/*
 * Drives AudioService under Robolectric with the play, pause, next, previous and stop intents the
 * app sends, then checks the service's local broadcasts and the state it reports. Every test uses
 * the three-track playlist built in setUp: an asset, a remote file and a live stream served by the
 * loopback server, each lasting 2000 ms under the shadow media player. send starts an intent, has
 * Services deliver it, and idles the main looper so the resulting broadcasts are recorded before
 * any assertion reads them. A track ending is produced by idling 2100 ms, just past that duration.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import loopback.LoopbackServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player, driven by its actions as the audio screen sends them; Robolectric's MediaPlayer plays 2 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extra keys on both the intents sent and the broadcasts received; names such as
     * TRACK_INDEX, STATE or SEEK_POSITION are appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app995173.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every shadow player created during a test, in creation order, so the last entry belongs to
     * the most recently loaded track.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Services.Recorder broadcasts;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // The server must be running before setUp builds the stream item's URL from its port.
        LoopbackServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 2000 ms duration and no preparation delay, so a track is
        // prepared on the next looper idle and ends 2 s after it starts; the 2100 ms idles in the
        // tests depend on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String prefix = "com.mivorio.dev842139.app995173.broadcast.";
        // Created before the service so that the first state broadcasts are caught; each intent is
        // later matched by the part of its action after the last dot.
        broadcasts = new Services.Recorder(prefix + "STATE_CHANGED", prefix + "POSITION_CHANGED", prefix + "NOW_PLAYING_TEXT_CHANGED",
                prefix + "TRACK_CHANGED", prefix + "ERROR");
        List<AudioItem> tracks = new ArrayList<>();
        tracks.add(new AudioItem("audio/sample.wav", "Morning Tone", "", AudioItem.TrackType.ASSET));
        tracks.add(new AudioItem(AudioCacheServiceTest.REMOTE, "Evening Tone", "", AudioItem.TrackType.REMOTE));
        tracks.add(new AudioItem("http://localhost:" + LoopbackServer.PORT + "/live", "Evening Show", "", AudioItem.TrackType.STREAM));
        playlist = new Playlist("Audio552618/playlist_0", tracks);
        // The same instance handles every later intent; setPlaylist gives it the tracks directly,
        // so an intent only has to carry an index.
        service = Services.get(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // startService only queues the intent, runStarted calls onStartCommand, and the idle then
        // delivers posted callbacks and broadcasts; states() would miss the new states if the idle
        // were left out.
        app.startService(new Intent(action).setClass(app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers STATE extras in arrival order and skips broadcasts that carry no state, such as
     * position changes.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.hasExtra(EXTRA + "STATE")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(broadcasts.has("TRACK_CHANGED"));
        // indexOf finds the first such broadcast, so this checks the text sent when track 0
        // started.
        assertEquals("Morning Tone", broadcasts.received.get(broadcasts.names().indexOf("NOW_PLAYING_TEXT_CHANGED")).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(R.id.audio_player_notification, shadowOf(service).getLastForegroundNotificationId());

        // seekTo is called directly rather than by intent, and the idle is needed before its
        // POSITION_CHANGED broadcast can be read.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, broadcasts.received.get(broadcasts.names().indexOf("POSITION_CHANGED")).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        // Resuming adds Playing with no new Preparing, and the position of 500 set before the
        // pause is kept.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(500, service.getCurrentPosition());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheModesAndAnEndedTrackAdvancesByRepeatMode() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("Evening Tone", service.getNowPlayingText());
        // At index 1 the first previous reaches 0; the second, already at the first track, leaves
        // the index at 0.
        send(service.getPrevAction(), 0);
        send(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 2100 ms lets the 2000 ms track end once; in ONE_TRACK the ended track starts again
        // instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the live stream.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        // The stream also ends after 2000 ms under the shadow player, and in ALL_TRACKS ending the
        // last index wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // With OFF, ending the last track stops playback and the index stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        // Makes setting this data source throw, which the service has to turn into a stopped state
        // and an ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AudioCacheServiceTest.REMOTE), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play, "Evening Tone"),
                broadcasts.received.get(broadcasts.names().indexOf("ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aTrackResumesWhereItWasLeftAlsoAfterARestartAndPlaysFromTheCachedFile() {
        // Selects the cache file that later holds the saved position and the downloaded track.
        Services.get(AudioCacheService.class).selectCache("audio_cache.dat");
        send(service.getPlayAction(), 0);
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // The remote track has not been downloaded yet, so it is streamed.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        send(service.getPlayAction(), 0);
        // Returning to track 0 resumes at the 1200 ms seek made before switching.
        assertEquals(1200, service.getCurrentPosition());
        send(service.getPauseAction(), 0);

        // Destroying both services acts as a restart; the wait makes sure the cache file has been
        // written before a new cache service reads it.
        Services.destroy(AudioService.class);
        Services.destroy(AudioCacheService.class);
        Services.await(() -> app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.selectCache("audio_cache.dat");
        // Waits until the new cache service has read back an entry for track 0, which is where its
        // saved position comes from.
        Services.await(() -> cache.hasItem(playlist.getItem(0).uri));
        service = Services.get(AudioService.class);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // A new service instance resumes at 1200, so the position survived the restart.
        assertEquals(1200, service.getCurrentPosition());

        // Downloads the remote track from the loopback server into the cache, then waits until it
        // is stored.
        cache.download(AudioCacheServiceTest.REMOTE, false, false, null);
        Services.await(() -> cache.isStored(AudioCacheServiceTest.REMOTE));
        send(service.getPlayAction(), 1);
        // Once stored, the remote track is not streamed, and the newest player's data source is
        // the cached file's path.
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getItemPath(AudioCacheServiceTest.REMOTE)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void aTrackOfAPlaylistTheServiceLacksPlaysOnceItsManagerLoadsIt() throws Exception {
        // Saves the playlist to a file the manager can load, then removes it from the service so
        // that the intent below has to supply it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio552618_playlist.json");
        service.setPlaylist(null);
        // Along with the index, the intent carries the playlist id and a PendingIntent for the
        // manager's load intent for that file.
        Intent play = new Intent(service.getPlayAction()).setClass(app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio552618_PlaylistManager.createLoadIntent(app, "Audio552618_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        // await is used instead of send because loading and playing take several service starts
        // and broadcasts, which await keeps running until the service plays.
        Services.await(() -> service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
