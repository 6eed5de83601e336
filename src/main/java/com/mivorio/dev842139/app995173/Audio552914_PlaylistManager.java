/*
 * Runs playlist work on the IntentService's single worker thread. A load action reads a file
 * through Playlist.PlaylistLoader and checks its age, an expand action builds a larger playlist
 * from four string-array resources through Playlist.PlaylistExpander, and a save action writes the
 * current playlist. Each step records its outcome with setStatus, which keeps the volatile field
 * and a SharedPreferences entry in step so other components can call isLoading, isSaving or
 * isExpanding. Results go out as local broadcasts, and the static currentPlaylist is the input for
 * expand and save.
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

/**
 * In response to a "load" intent: 
 *		reads a playlist from a file
 *		broadcasts the result
 *
 * In response to an "expand" intent:
 *		adds the tracks listed in resource arrays to the current playlist
 *		broadcasts the result and optionally saves the expanded playlist
 *
 * In response to a "save" intent:
 *		stores the current playlist to a file
 *		broadcasts the result
 */
public class Audio552914_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the running load or save so the main thread can mark it cancelled;
	 * volatile so that thread sees the latest instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by the cancel action and checked by the worker before and after its
	 * long steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives this service instance; load and expand replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
    public Audio552914_PlaylistManager() {
        super("Audio552914_PlaylistManager");
    }

	/**
	 * Example: the load action name becomes this prefix followed by "action.LOAD", and broadcasts
	 * use the same prefix with "broadcast.".
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app995173." + "Audio552914.PlaylistManager" + ".";
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True during EXPANDING too, because an expand can end by saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * True during EXPANDING too, since expanding also produces a new playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status from SharedPreferences rather than the field, so any component with a
	 * context can query it; with no stored entry the result is UNKNOWN, and a stored name must
	 * match a PlaylistStatus constant or valueOf throws.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app995173.Audio552914.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
	    
		return status ;
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio552914_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", filename);    
	    // A max age of 0 makes loadPlaylist accept the file at any age; intents without this extra
	    // get a one-day default instead.
	    intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);    
		return intent;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast method uses this instance, so it must be set before any intent is
	    // handled.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A loader is left alone while saving, because the loader field then holds the one writing
		// the file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
		}
		if (expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // Handled here because onStartCommand runs on the main thread at once, while
	        // onHandleIntent would only see the cancel after every earlier queued intent has
	        // finished.
	        if ((getPrefix() + "action.CANCEL").equals(action)) {

	        	cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null){
					expander.cancel();
				}

	    		stopSelf();
	        } 
            
        }
        // Queues every intent, the cancel included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
            return;
        }
		
		final String action = intent.getAction();
		if ((getPrefix() + "action.LOAD").equals(action)){
			setStatus(PlaylistStatus.LOADING);
		    String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
	        // 86400000 ms is one day, used when the caller gave no age.
	        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		    
			// Load data
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
			
			// Checked after the blocking load, so a cancel that arrives mid-load discards even a
			// loaded playlist and leaves currentPlaylist unchanged.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {

				if (playlist != null) {
					// Broadcast loaded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// Load failure: broadcast that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			
		} else if ((getPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on a snapshot of the current playlist; with none loaded the expand fails at
			// once with ERROR_EXPANDING.
			Playlist source = currentPlaylist;
			String sourceId = null;
			if (source != null) {
				sourceId = source.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			    
			int filesResIdArray = 		intent.getIntExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID",			0);	
			int titlesResIdArray = 		intent.getIntExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID", 		0);	
			int descResIdArray = 		intent.getIntExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 	0);	
			int trackTypesResIdArray = 	intent.getIntExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID", 	0);
	
			String newFilename = intent.getStringExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a non-empty filename; a null filename still passes
			// here and is rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ;
			
			Playlist result = null;
			// 1. Check for cancellation
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				// 2. Read track data from resource
				Resources rsrc = getResources();
				if (rsrc != null) {
					// Stored in the field before expanding so a cancel from onStartCommand can
					// reach it.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null){
						String[] trackPaths = rsrc.getStringArray(filesResIdArray);
						String[] trackTitles = rsrc.getStringArray(titlesResIdArray);
						String[] trackDescriptions = rsrc.getStringArray(descResIdArray);
						String[] trackTypes = rsrc.getStringArray(trackTypesResIdArray);
						// Copies the source metadata so the expanded playlist keeps the same
						// description, image, author and link.
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						expander.author = source.author;
						expander.link = source.link;
						result = expander.expand(trackPaths, trackTitles, trackDescriptions, trackTypes).toPlaylist();
					}
				}
			} 
			
			// 3. Broadcast result
			if (expander != null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
			} else if (result != null){
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService learns of the new playlist before listeners get the broadcast.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					// Broadcast expanded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} 
				
				// Runs after the EXPANDED broadcast; savePlaylist then moves the status on to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, newFilename);
				}

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
			
		} else if ((getPrefix() + "action.SAVE").equals(action)){
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(	"com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
			// A null current playlist or missing filename ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, filename);
			
		} else if ((getPrefix() + "action.CANCEL").equals(action)){
			// Cancellation is handled in onStartCommand
		}
		
	}

	/**
	 * Returns null on any failure and leaves the reason in status (STALE, NOT_FOUND,
	 * ERROR_LOADING) for the caller's broadcast; a cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				// Example: with a one-day limit of 86400000 and a timestamp 90000000 ms before
				// now, the age exceeds the limit and the result is STALE; a timestamp after now
				// gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		} 
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader to use its save method; putting it in the field ties it
		// to the SAVING check in onDestroy.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates memory and preferences together so the static queries agree with the service's own
	 * field.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app995173.Audio552914.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit stores the value before returning, so a readStatus after setStatus sees
				// the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other classes replace the playlist that later expand and save actions use.
	 */
	static void setCurrentPlaylist(Playlist value){
		currentPlaylist = value;
	}
	
	
}
