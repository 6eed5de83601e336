/*
 * Checks Playlist by itself: how the index moves at both ends in each repeat mode, the shuffled
 * order, saving and loading through PlaylistLoader, building from string arrays with
 * PlaylistExpander and from resources with Builder, and the manager's status queries read from
 * shared preferences. three() builds a fresh list of three remote tracks with the titles a, b and
 * c, so tests do not share index or mode state.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist three() {
        List<AudioItem> tracks = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            tracks.add(new AudioItem("http://localhost/" + name + ".wav", name, "", AudioItem.TrackType.REMOTE));
        }
        return new Playlist("list", tracks);
    }

    @Test
    public void indexMovesAtTheEndsOfTheListInEachRepeatMode() {
        Playlist playlist = three();
        playlist.setCurrentIndex(2);
        // With the initial repeat mode, a manual next at the last index returns false and keeps
        // index 2, and a previous at index 0 returns false.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only a completed track, so the index stays at 0, but a manual next
        // still moves on to 1.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next after the completed index 2 goes to 0, and previous
        // from 0 goes back to 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        // An empty list has nowhere to move, so next returns false.
        assertFalse(new Playlist("empty", new ArrayList<>()).moveToNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = three();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 1 keeps 1 as the current track; every following next must give an
        // index not played yet until it returns false, which here happens after three tracks.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Item 0 is still "a", so shuffling changes only the play order, not the stored items.
        assertEquals("a", playlist.getItem(0).title);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsModesAndSaveTime() throws Exception {
        Playlist playlist = three();
        playlist.title = "Tones";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before saving, so a loaded timestamp at or after it shows that the save time was
        // written.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.buildPlaylist(app);
        // Title, repeat mode and current index are checked separately after matches.
        assertTrue(loaded.matches(playlist));
        assertEquals("Tones", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());

        // Writes text that is not JSON so that loading it fails.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(app, "broken.json");
        assertTrue(broken.hasFailed());
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state stays cancelled even when loading a valid file.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(app, "round.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void expanderBuildsFromArraysAndGivesNothingWhenCancelledOrFailing() {
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "title");
        // Nothing is expected to answer on port 1, so expanding the playlist entry fails and
        // toPlaylist gives null.
        assertNull(failing.expand(new String[]{"http://localhost:1/none.m3u"}, new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).toPlaylist());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"a.wav"}, new String[]{"t"}, new String[]{"d"}, new String[]{"asset"}).toPlaylist());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.genre = "ambient";
        // The type " Stream", with a leading space and a capital, still gives a live stream, so
        // type strings are trimmed and matched without regard to case.
        Playlist built = expander.expand(new String[]{"a.wav", "http://s/live"}, new String[]{"A", "L"}, new String[]{"", ""}, new String[]{"asset", " Stream"}).toPlaylist();
        assertTrue(built.getItem(0).isAsset());
        assertTrue(built.getItem(1).trackType.isLiveStream());
        assertEquals("ambient", built.genre);

        assertTrue(Playlist.isExpandable(app, R.array.Audio552618_track_types, R.array.Audio552618_track_files));
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio552618_track_files,
                R.array.Audio552618_track_titles, R.array.Audio552618_track_descriptions, R.array.Audio552618_track_types);
        // Built straight from the resources, entry 3 keeps its PLAYLIST type without being
        // expanded.
        assertEquals(AudioItem.TrackType.PLAYLIST, builder.build().getItem(3).trackType);
    }

    @Test
    public void managerAnswersFromItsStoredStatus() {
        assertFalse(Audio552618_PlaylistManager.hasPlaylist(app));
        for (String status : new String[]{"LOADING", "EXPANDING", "SAVING"}) {
            // Writes the status directly into the manager's preferences; commit is synchronous, so
            // the queries that follow read it. Expected results: LOADING gives hasPlaylist true,
            // isSaving false and isExpanding false; EXPANDING gives true for all three; SAVING
            // gives only isSaving.
            app.getSharedPreferences("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager", 0).edit().putString("STATUS", status).commit();
            assertEquals(!status.equals("SAVING"), Audio552618_PlaylistManager.hasPlaylist(app));
            assertEquals(!status.equals("LOADING"), Audio552618_PlaylistManager.isSaving(app));
            assertEquals(status.equals("EXPANDING"), Audio552618_PlaylistManager.isExpanding(app));
        }
    }
}
