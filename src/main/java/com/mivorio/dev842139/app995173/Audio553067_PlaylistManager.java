/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread, driven
 * by action intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers
 * isLoading, isSaving and isExpanding can read progress from any context without a service
 * instance. Loading parses a file through PlaylistLoader and rejects it when older than a maximum
 * age. Expanding builds a new playlist from four string-array resources and the static current
 * playlist, and can save it afterwards. Cancel requests are handled on the main thread in
 * onStartCommand, which flags and cancels the loader or expander the worker is using.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553067_PlaylistManager
        extends IntentService {
    /**
     * Every action and broadcast string is built by appending to this prefix, so they share one
     * namespace.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev842139.app995173.Audio553067.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the status; saveStatus writes it and
     * readStatus reads it.
     */
    static final String K_PREFS_NAME = "com.mivorio.dev842139.app995173.Audio553067.PlaylistManager";

    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Key under which the PlaylistStatus name is stored in the preferences
     */
    public final static String K_STATUS = "STATUS";

    // These are the Intent extras received by the PlaylistManager service for the above actions
    static final String EXTRA_FILENAME = "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME";
    /**
     * Load age limit in milliseconds; when absent onHandleIntent uses 86400000 (one day), and zero
     * or a negative value turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource id extra defaults to 0 when absent, and is passed straight to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // These are the Intent extras passed to broadcast events
    public static final String EXTRA_STATUS_BROADCAST = "com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID_BROADCAST = "com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status, kept equal to the preferences value by setStatus; broadcasts
     * read it to report why something failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on a cancel request; the worker checks it before expanding and before
     * reporting a load.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each short-lived service instance; load and expand replace
     * it on success, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio553067_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio553067_PlaylistManager");
    }

    /**
     * Creates an Intent that asks the service to load a playlist file, whatever its age.
     *
     * @param context  Context used to address the service.
     * @param filename Name of the playlist file to be loaded (including extension).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service class.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio553067_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file. Returns the loaded playlist, or null.
     *
     * @param filename Name of the playlist file to be loaded (including extension).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        // A new loader for each load, kept in the field so a cancel request can reach it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so parsing time does not add to the file's
                // age.
                long nowMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled, no status is set here: the status stays as the
                // caller left it and null is returned. An error without throwing is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMilliseconds = nowMilliseconds - playlistLoader.timestamp;
                    // Example: a file saved 10000 ms ago with a limit of 5000 gives 10000 > 5000,
                    // so STALE and null; a timestamp in the future gives a negative age, which is
                    // also stale.
                    if ((maxAgeMilliseconds > 0) && ((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only when fresh, and AudioService is told before
                        // the caller stores it and broadcasts.
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No playlist file has been saved yet
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any read error other than a missing file ends as ERROR_LOADING and returns null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves an in-memory Playlist to a file.
     *  @param playlist model Playlist to save
     * @param filename Name of the playlist file to be saved (including extension).
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING path below.
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing; onDestroy leaves it uncancelled while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is recorded only when save returns without throwing, and the broadcast
                // carries the filename.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad input or an IOException; the error broadcast carries ERROR_SAVING as its
        // status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /* playlistId */);
    }

    /**
     * Records a new status in memory and in the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts built from status.name() right after this call
        // report the new value.
        status = newStatus;
        saveStatus(K_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, final PlaylistStatus value) {
        // commit writes synchronously on the calling thread, so once setStatus returns, readStatus
        // in another thread sees the new value.
        SharedPreferences settings = getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant's name; readStatus turns it back with valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus recorded just before, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the preferences rather than the field, so it works from any ContextWrapper while the
     * service runs or not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings = contextWrapper.getSharedPreferences(K_PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (settings != null) {
            // With no stored key the result is UNKNOWN; a stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            if (settings.contains(K_STATUS)) {
                String statusName = settings.getString(K_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader is marked cancelled directly; a save in progress is left to finish.
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The unbraced if guards the check below, so it runs only when an expander exists.
        if (playlistExpander != null)
        // Stop a running expansion
        if (playlistExpander.isRunning() || playlistExpander.isPending()) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the extras are read, so isLoading reports true
                // throughout the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; createLoadIntent always sends 0 to turn the
                // limit off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                        // If the flag, the loader or the expander shows cancellation,
                        // CANCELLED_LOADING replaces whatever status loadPlaylist recorded and no
                        // load result is broadcast.
                        if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
                                && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent localIntent = new Intent();
                                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is replaced before the broadcast, so
                                    // receivers calling getCurrentPlaylist see the new one.
                                    currentPlaylist = playlist;
                                    localIntent.putExtra(EXTRA_FILENAME, filename);
                                    localIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlist.id);
                                    broadcastManager.sendBroadcast(localIntent);
                                }
                            } else {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status here says why nothing was loaded, for example
                                // NOT_FOUND, STALE or ERROR_LOADING.
                                localIntent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null /* playlistId */);
                        }
                } else {
                    // A missing or empty filename ends as ERROR_LOADING without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static playlist, used throughout so a concurrent
                // setCurrentPlaylist does not change what is expanded.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // A missing resource id gives 0, which getStringArray cannot resolve and
                    // answers with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Cancelled before work started: report with the old id and stop without
                    // expanding.
                    if (cancelled) {
                        // The service was cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old playlist's id and source, and the title,
                            // author, description and link are copied over before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.source);
                            if (playlistExpander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.link = oldPlaylist.link;
                                newPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation during expansion wins, even if a new playlist was produced, and
                    // the current playlist is kept.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the static playlist is replaced and
                            // the expansion is broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, newPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs after the broadcast, and its SAVED or ERROR_SAVING
                                // status overwrites EXPANDED.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null /* filename */, oldPlaylistId);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, null /* oldPlaylistId */);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none is set, savePlaylist records
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request may arrive while onHandleIntent is still working,
        // so flag it for the worker thread and stop the loader and expander.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, so the worker still busy with an earlier intent sees
            // the flag and the cancelled loader or expander.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then repeats the cancellation of
            // any running loader or expander.
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent, where a cancel action does nothing
        // more.
        return super.onStartCommand(intent, flags, startId);
    }
}
