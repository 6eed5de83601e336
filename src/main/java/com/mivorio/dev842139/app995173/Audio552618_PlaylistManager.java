package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL takes
 * effect in onStartCommand on the main thread so it can reach a job already running. Status is
 * kept in shared preferences so the static isLoading, isSaving and isExpanding checks work from
 * other components. Results go out as local broadcasts.
 */
public class Audio552618_PlaylistManager extends IntentService
{

    private static final String STATE_STATUS = "STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy and onStartCommand
     * on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Broadcast actions which this service sends.
     */
    private static class BroadcastCategories
    {
        /** The action for broadcasting playlist loaded event. */
        public static final String PLAYLIST_LOADED =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_LOADED";

        /** The action for broadcasting playlist expanded event. */
        public static final String PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /** The action for broadcasting playlist saved event. */
        public static final String PLAYLIST_SAVED =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /** The action for broadcasting failed load event. */
        public static final String PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

        /** The action for broadcasting general failure. */
        public static final String ERROR =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Actions which this service supports.
     */
    public static class Actions
    {
        /** Action to initiate playlist load. */
        public static final String LOAD =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.LOAD";

        /** Action to initiate playlist save. */
        public static final String SAVE =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.SAVE";

        /** Action to expand a playlist. */
        public static final String EXPAND =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.EXPAND";

        /** Action to cancel current loading or expanding operation. */
        public static final String CANCEL =
            "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.CANCEL";
    }

    /**
     * Extras which this service supports.
     */
    public static class Extras
    {
        /** The 'Playlist ID' extra. */
        public static final String PLAYLIST_ID = 
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID";

        /** The 'Filename' extra used to filename of playlist to load or save. */
        public static final String FILENAME =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME";

        /** The 'Maximum Age' extra used to specify the maximum age of cached playlists. */
        public static final String MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /** The 'Files Resource ID' extra specifies the resource ID of the string array containing the files. */
        public static final String FILES_RES_ID =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID";

        /** The 'Titles Resource ID' extra specifies the resource ID of the string array containing the titles. */
        public static final String TITLES_RES_ID =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID";

        /** The 'Descriptions Resource ID' extra specifies the resource ID of the string array containing the descriptions. */
        public static final String DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /** The 'Track Types Resource ID' extra specifies the resource ID of the string array containing the track types. */
        public static final String TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /** The 'Save After Expanding' extra specifies whether the expanded playlist should be saved. */
        public static final String SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /** The 'Status' extra specifies the current status of the service. */
        public static final String STATUS =
            "com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS";
    }

    /** The playlist currently shared between playlist manager service and other services like the audio service. */
    private static Playlist sharedPlaylist;

    /** The playlist manager service's playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist manager service's playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag indicating whether the playlist manager service has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio552618_PlaylistManager()
    {
        super("Audio552618_PlaylistManager");
        // In memory only; preferences keep their last value until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates intent for loading playlist.
     * @param context    The context
     * @param filename   Filename of playlist to load.
     * @return The intent that starts loading the playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(Actions.LOAD, null, context, Audio552618_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        // 0 means no age limit. An intent without this extra gets one day (86400000 ms) in
        // onHandleIntent.
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the playlist using PlaylistLoader.
     * @param filename The filename of the playlist to load.
     * @param maxAge The maximum age in milliseconds; 0 or less for no limit.
     * @return The Playlist that was loaded; null on failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so load time does not add to the age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Return if cancelled
                if (loader.isCancelled()) {
                    // A cancel returns null without setting a status; the caller reports
                    // CANCELLED_LOADING.
                    return newPlaylist;
                }

                // Return if the loader reports a failure
                if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }

                // Check for maximum age
                final long age = timeNow - loader.timestamp; 
                // A negative age, from a timestamp in the future, also counts as stale. Example:
                // maxAge 86400000 and a 25-hour-old file give 90000000, so the result is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // Build the playlist from the loaded data
                newPlaylist = loader.buildPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sets the shared
                // playlist and broadcasts.
                AudioService.onPlaylistLoaded(newPlaylist);
            } 
            catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before IOException, its superclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }    

    /** 
     * Gets the prefix shared by the actions and broadcasts of this service.
     * @return The command prefix.
     **/
    public static String getPrefix()
    {
        return "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.";
    }

    /**
     * Sets the shared playlist.
     * @param playlistToShare The Playlist to be shared with other services.
     */
    static void setPlaylist(final Playlist playlistToShare)
    {
        // Static, so it outlives each service instance.
        sharedPlaylist = playlistToShare;
    }

    /**
     * Saves the specified Playlist to a file.
     * @param playlistToSave The Playlist to save.
     * @param filename The name of the file to save the Playlist to.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        // Check the playlist & filename
        if (null != playlistToSave && null != filename && !"".equals(filename)) {
            // A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
            // broadcast. The loader field holds the saver for the rest of the save.
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);

            // Check that the loader was created
            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } 
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Fail
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename is left out of the broadcast.
        this.broadcastError(filename, null);
    }

    /**
     * Set the status of the Playlist Manager service.
     * @param newStatus The new status to set the service to.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        // The memory copy is set first, then persisted. commit() writes synchronously, so
        // readStatus sees the new value once this returns.
        saveStatus(STATE_STATUS, newStatus);
    }

    /**
     * Broadcasts the playlist saved event.
     * @param filename The file to which the playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Set up the intent
        Intent intent = new Intent();
        intent.setAction(BroadcastCategories.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);

        // Send the broadcast
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current service status to the SharedPreferences.
     * @param key The key to save.
     * @param value The value to save.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error event.
     * @param filename The filename of the playlist, if any.
     * @param playlistId The GUID of the playlist, if any.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Set up the intent
        Intent intent = new Intent();
        intent.setAction(BroadcastCategories.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name.
        intent.putExtra(Extras.STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }

        // Send the broadcast
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the status value indicating whether the playlist manager service is currently expanding a playlist.
     * @param hostContext The context of the service or activity host. Must not be null.
     * @return Returns a value indicating whether the playlist manager service is currently expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper hostContext) {
        // Reads the persisted status, so it also works when no service instance exists.
        return readStatus(hostContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Obtains an instance of the Playlist that is currently shared between services.
     * @return the shared playlist.
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Gets a value indicating whether a playlist is on its way: a load or an expansion is running,
     * and its broadcast will bring the playlist.
     * @param hostContext The context of the service or activity host. Must not be null.
     * @return Returns a value indicating whether a playlist is on its way.
     */
    static boolean hasPlaylist(final ContextWrapper hostContext) {
        return isLoading(hostContext);
    }

    /**
     * Gets the status value indicating whether the playlist manager service is currently loading a playlist.
     * @return Returns a value indicating whether the playlist manager service is currently loading a playlist.
     */
    static boolean isLoading(final ContextWrapper hostContext) {
        PlaylistStatus currentStatus = readStatus(hostContext);
        // EXPANDING counts as both loading and saving.
        return currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the status value indicating whether the playlist manager service is currently saving a playlist.
     * @return Returns a value indicating whether the playlist manager service is currently saving a playlist.
     */
    static boolean isSaving(final ContextWrapper hostContext) {
        PlaylistStatus currentStatus = readStatus(hostContext);
        return currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the Playlist Manager Service status.
     * @param hostContext The context of the service or activity host.
     * @return Returns the service status.
     */
    private static PlaylistStatus readStatus(final ContextWrapper hostContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = hostContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(STATE_STATUS)) {
                // A missing key leaves UNKNOWN.
                String statusName = prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    @Override 
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading
        if (this.status != PlaylistStatus.SAVING &&
            null != this.loader &&
            (this.loader.isPending() ||
             this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancel expanding
        if (null != this.expander &&
            (this.expander.isPending() ||
             this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Check for a valid intent
        if (null == intent) {
            return;
        }

        // Check for a valid action
        final String action = intent.getAction();
        if (Actions.LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // Defaults to one day when the extra is absent.
            final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);

            // Check the filename
            if (null == filename || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Load the playlist
            final Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Check for cancellations
            if (this.cancelled || 
                (this.loader != null && this.loader.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // If successful, broadcast success
            if (playlist != null) {
                if (null != playlist) {
                    // Set up the intent
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BroadcastCategories.PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers calling getPlaylist get
                    // the new playlist.
                    sharedPlaylist = playlist;
                    bcastIntent.putExtra(Extras.FILENAME, filename);
                    bcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

                    // Send the broadcast
                    this.broadcastManager.sendBroadcast(bcastIntent);
                }

                return;
            }

            // If failed to load, broadcast an error
            // Set up the intent
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BroadcastCategories.PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Pass the status
            bcastIntent.putExtra(Extras.STATUS, this.status.name());
            bcastIntent.putExtra(Extras.FILENAME, filename);

            // Send the broadcast
            this.broadcastManager.sendBroadcast(bcastIntent);
        }

        // Expand the menu internally
        else if (Actions.EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = sharedPlaylist;
            String sharedGuid = null;

            // Check that we have a valid loaded playlist
            if (null != currentPlaylist) {
                sharedGuid = currentPlaylist.id;
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // Check the required extras
            final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            final String saveFile = intent.getStringExtra(Extras.FILENAME);
            // Saving needs the flag set and a filename other than "". A null filename passes here
            // and is rejected in savePlaylist.
            final boolean saveAfter = !"".equals(saveFile) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            final String origGuid = sharedGuid;
            Playlist newPlaylist = null;

            // Check for a cancellation
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                newPlaylist = null;
                return;
            }

            // Expand the playlist
            else if (null != currentPlaylist) {
                final Resources res = this.getResources();
                if (null != res) {
                    this.expander = 
                        new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (null != this.expander) {
                        String[] menuFiles = res.getStringArray(filesResId);
                        String[] menuTitles = res.getStringArray(titlesResId);
                        String[] menuDescriptions = res.getStringArray(descrResId);
                        String[] menuTypes = res.getStringArray(typesResId);
                        this.expander.description = currentPlaylist.description;
                        this.expander.imageUrl = currentPlaylist.imageUrl;
                        this.expander.author = currentPlaylist.author;
                        this.expander.version = currentPlaylist.version;
                        newPlaylist = this.expander.expand(menuFiles,
                                                           menuTitles,
                                                           menuDescriptions,
                                                           menuTypes).toPlaylist();
                    }
                }
            }

            // Check for a cancellation
            if (null != this.expander && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, origGuid);
                return;
            }

            // Success
            if (null != newPlaylist) {
                this.setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(newPlaylist);

                // Broadcast the newly expanded playlist
                if (null != newPlaylist) {
                    // Set up the intent
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BroadcastCategories.PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, as with LOAD.
                    sharedPlaylist = newPlaylist;
                    bcastIntent.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);

                    // Send the broadcast
                    this.broadcastManager.sendBroadcast(bcastIntent);
                }

                // Save if specified and the filename was provided
                if (saveAfter) {
                    // Runs after the broadcast, so the status moves from EXPANDED to SAVING, then
                    // to SAVED or ERROR_SAVING.
                    this.savePlaylist(newPlaylist, saveFile);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, origGuid);
            }
        }

        // Save the menu
        else if (Actions.SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            final String saveFile = intent.getStringExtra(Extras.FILENAME);
            // Saves whatever playlist is shared now. Null ends in ERROR_SAVING.
            savePlaylist(sharedPlaylist, saveFile);
        }

        // Cancel any operation
        else if (Actions.CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, while a queued job may be running on
        // the worker thread. The volatile flags let that job see the cancel.
        if (null != intent) {
            // Check for a valid action
            final String action = intent.getAction();

            // Cancel any operation
            if (Actions.CANCEL.equals(action)) {
                // Cancel loading
                this.cancelled = true;
                if (null != this.loader) {
                    // Tell the loader to cancel also
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                // Cancel expanding
                if (null != this.expander) {
                    // Tell the expander to cancel also
                    this.expander.cancel();
                }
                // Once stopped, onDestroy again cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }

        // Queues every intent for onHandleIntent, including CANCEL, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
