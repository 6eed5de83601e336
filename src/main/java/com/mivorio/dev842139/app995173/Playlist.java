/*
 * Holds a list of AudioItem tracks and an index into it. moveToNext and moveToPrevious step
 * through positions in play order, which is list order in SEQUENTIAL mode and the array built by
 * shuffle in SHUFFLE mode; indexAt turns a position back into a track index. Builder makes a
 * playlist directly from four parallel string-array resources. PlaylistExpander does the same but
 * fetches the M3U file behind each playlist entry. PlaylistLoader writes a playlist to a JSON file
 * and reads it back. Both jobs share Job's volatile state, which another thread may set to
 * CANCELLED while they run.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track. Next and previous follow the shuffle and repeat
 * modes; shuffling changes the order the tracks are played in, not the list.
 */
final class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end of the list, ONE_TRACK repeats a track that completed, and
     * ALL_TRACKS wraps around.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** When the expandable entries of a playlist's resources are expanded. */
    enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the listener asked, or the track came to its end. */
    enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";

    String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String version;
    /** The assets folder that bundled tracks' URIs are relative to; null for the assets root. */
    String folder;
    /** The class name of the screen that plays this playlist. */
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The current track's index, -1 for none. */
    int currentIndex = -1;

    // Values some playlist managers carry through an expansion.
    boolean shuffle;
    int position;
    int count;
    String category;
    String prefix;
    String extension;
    String suffix;
    String link;
    String source;
    String intentUri;
    String localPackage;
    String localClass;
    String artist;
    String album;
    String genre;

    /**
     * The constructor stores the list it is given rather than a copy: Builder passes it a copy,
     * PlaylistExpander its own list.
     */
    private final List<AudioItem> items;
    /** The shuffled play order as track indexes, made when it is first needed. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    static AudioItem.TrackType trackType(String name) {
        // The text is trimmed and upper-cased, so " remote " gives REMOTE. A name with no matching
        // constant throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /** True when an entry of the resource arrays is a playlist file, which expands into its tracks. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the shorter array, so entries beyond it are never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A playlist entry with an empty file name does not count, and the first entry that
            // does count ends the search.
            if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static void logDebug() {
        Log.d(TAG, "Handing a playlist to the player");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // Every lookup below goes through this, so a currentIndex of -1 gives null rather than an
        // exception.
        return index >= 0 && index < items.size();
    }

    /** The track at the index, null when there is none. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        // Like getItem, null for an index outside the list.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any int is stored unchecked; getCurrentItem then returns null for one outside the list.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // False for -1 even when currentIndex is -1, since -1 is not a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first track that is the same as the item, -1 for none. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, so the first of several equal tracks wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every track's uri must be non-null, because equals is called on it; a null argument
            // matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, told by its id, whatever its tracks. */
    boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id matches no playlist, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same playlist with the same tracks in the same order. */
    boolean matches(Object other) {
        // Ids and sizes are compared first, so lists of different lengths fail before any track is
        // compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared at the same index, so the same tracks in another order do not
            // match.
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, which starts with the current track. */
    void shuffle() {
        // The current track is kept out of the shuffle and put in front afterwards. With tracks 0
        // to 3 and current 2, the order might become [2, 3, 0, 1].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // When no valid track is current, for example -1, every index is shuffled and none is put
        // first.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        // The order always has exactly one entry per track, which is how positionOf detects an
        // order that no longer fits the list.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The place of a track in the play order, -1 for none. */
    private int positionOf(int index) {
        // In SEQUENTIAL mode, a position is the track index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // The order is built on first use, and built again when its length no longer matches the
        // list, which can happen because the list is shared with whoever passed it in.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // This is reached for -1 or an index outside the list; moveToNext then goes to position 0,
        // and moveToPrevious to -2.
        return -1;
    }

    private int indexAt(int place) {
        // This relies on positionOf having built the order in SHUFFLE mode; both move methods call
        // it first.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK. Past the
     * last track the list starts again unless repeat is OFF, when nothing moves and false is returned.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves currentIndex as it is and still reports a move. A MANUAL
        // advance skips this and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // In SEQUENTIAL mode with 3 tracks, current 1 gives 2. Current 2 gives 3, which wraps to 0
        // under ALL_TRACKS and returns false under OFF. No current track (-1) gives 0.
        int next = positionOf(currentIndex) + 1;
        // Under ONE_TRACK, an advance past the end also wraps, since only OFF stops.
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track in play order; before the first, as moveToNext past the last. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, -1 gives -2, so the move wraps to the last position or fails
        // under OFF. ONE_TRACK plays no part in moving back.
        int previous = positionOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // This is the last position in play order; in SHUFFLE mode, indexAt turns it into its
            // track.
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /** Makes a playlist from the app's resources, its entries as they stand. */
    static final class Builder {
        String id;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        /**
         * Appends one item per file entry, so calling it twice adds both sets. The other three
         * arrays must be at least as long as files, or ArrayIndexOutOfBoundsException is thrown.
         */
        Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
            }
            return this;
        }

        Playlist build() {
            // The items are copied, so later fromResources calls do not change a playlist already
            // built. The new playlist starts with no current track.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /** Work that another thread cancels through its state. */
    abstract static class Job {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so that a CANCELLED written on another thread is seen at the next read of
         * state by the thread doing the work.
         */
        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory, with the time it was saved,
     * and loads it back. The playlist managers cancel it from another thread through its state.
     */
    static final class PlaylistLoader extends Job {
        /** When the loaded playlist was saved, in milliseconds. */
        long timestamp;

        private final Playlist playlist;
        /**
         * The JSON that load parsed, read later by buildPlaylist; null until a load has parsed a
         * file.
         */
        private JSONObject saved;

        /**
         * A loader without a playlist can only load; save reads the playlist it was given.
         */
        PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads a saved playlist; a file that holds none fails the loader. */
        void load(Context context, String filename) throws IOException {
            // A cancel that arrives before loading starts leaves the file unread.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // An IOException from opening or reading the file propagates and leaves state at
            // RUNNING.
            String text = NetworkUtils.readText(context.openFileInput(filename));
            try {
                saved = new JSONObject(text);
                // The parsed object must carry savedAt; without it, getLong throws JSONException
                // and the loader ends FAILED.
                timestamp = saved.getLong("savedAt");
                // A cancel that arrived during the read stands, because DONE replaces only
                // RUNNING.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** The playlist that load read. */
        Playlist buildPlaylist(Context context) throws IOException {
            // Needs a load that set saved first, since the JSON is read here without looking at
            // state.
            try {
                JSONArray tracks = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Android's JSONObject.put removes a key given a null value, so a field that
                    // was null at save time is missing here, and optString then returns null. An
                    // unknown type name throws IllegalArgumentException.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(saved.optString("id", null), items);
                playlist.title = saved.optString("title", null);
                playlist.description = saved.optString("description", null);
                playlist.imageUrl = saved.optString("imageUrl", null);
                playlist.author = saved.optString("author", null);
                playlist.version = saved.optString("version", null);
                playlist.folder = saved.optString("folder", null);
                playlist.ownerClassName = saved.optString("ownerClassName", null);
                // A missing or unknown mode name fails the whole build.
                playlist.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                // The index is restored as saved, without a range check against the tracks just
                // read.
                playlist.currentIndex = saved.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and bad enum names both come out as IOException, so callers handle
                // one exception type.
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            // State is not checked for a cancel here: a save runs whatever state the job had
            // before.
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // savedAt is the time of this save, which load reads back into timestamp.
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("version", playlist.version).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name, and the writer is closed
                // even when writing fails.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(json.toString());
                }
                // An IOException from the file propagates and leaves state at RUNNING; only JSON
                // errors set FAILED.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays. An entry of type playlist names an
     * M3U file on a server and expands into the tracks it lists. Cancelled from another thread.
     */
    static final class PlaylistExpander extends Job {
        final String id;
        String title;
        String description;
        String imageUrl;
        String author;
        String version;
        String folder;
        RepeatMode repeatMode;
        int currentIndex = -1;
        boolean shuffle;
        int position;
        int count;
        String category;
        String prefix;
        String extension;
        String suffix;
        String link;
        String intentUri;
        String localPackage;
        String localClass;
        String artist;
        String album;
        String genre;

        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * This only sets the state. expand checks it before each entry, so an entry already being
         * read, such as an M3U fetch, finishes first.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before it starts returns at once, with no items.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            try {
                // Entries are read in order, and titles, descriptions and types must be at least
                // as long as files.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                        // An M3U fetch that fails throws out of the loop: tracks added before it
                        // stay, but the expander ends FAILED.
                        items.addAll(readM3u(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
                    }
                }
                // A cancel during the loop leaves CANCELLED, which toPlaylist treats as no result.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot expand " + id, e);
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * The tracks an M3U file lists: each line that is not a comment is a track's URI, relative to
         * the file's, titled by the #EXTINF line before it.
         */
        private static List<AudioItem> readM3u(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // A malformed URL throws MalformedURLException, an IOException, which fails the whole
            // expansion.
            URL base = new URL(url);
            String title = null;
            for (String line : NetworkUtils.readText(base.openStream()).split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                    // gives "Artist - Song". With no comma, indexOf gives -1, so substring(0)
                    // keeps the whole line.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A relative line resolves against the file's URL: "b.mp3" in a file at
                    // ".../list/a.m3u" becomes ".../list/b.mp3". Absolute URLs stay as they are.
                    String uri = new URL(base, line).toString();
                    // A track with no #EXTINF line before it is titled by its own URI. The title
                    // is cleared after each track so it never carries over to the next.
                    tracks.add(new AudioItem(uri, title != null ? title : uri, description, AudioItem.TrackType.REMOTE));
                    title = null;
                }
            }
            return tracks;
        }

        /** The expanded playlist, with the values the expander carries; null unless expand succeeded. */
        Playlist toPlaylist() {
            // A cancelled, failed or never-run expander also gives null.
            if (state != State.DONE) {
                return null;
            }
            // The playlist shares the expander's item list instead of copying it.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.version = version;
            playlist.folder = folder;
            // Without a repeat mode, the playlist keeps its default of OFF.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // An index outside the expanded tracks, such as 5 for three tracks, becomes -1, so no
            // track is current.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.shuffle = shuffle;
            playlist.position = position;
            playlist.count = count;
            playlist.category = category;
            playlist.prefix = prefix;
            playlist.extension = extension;
            playlist.suffix = suffix;
            playlist.link = link;
            playlist.intentUri = intentUri;
            playlist.localPackage = localPackage;
            playlist.localClass = localClass;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }
    }
}
