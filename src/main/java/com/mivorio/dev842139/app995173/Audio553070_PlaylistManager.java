/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A successful load or expand stores its result
 * in the static currentPlaylist. Later expand and save requests read that field, so they depend on
 * an earlier load or on setCurrentPlaylist. Each step goes through setStatus, which writes the
 * status to the volatile field and to shared preferences, where the static isLoading, isSaving and
 * isExpanding helpers read it. Cancel requests are handled in onStartCommand on the main thread,
 * so they can flag the loader or expander while onHandleIntent is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio553070_PlaylistManager extends IntentService 
{
	/**
	 * Set in onCreate, and every broadcast goes through it, so results reach only receivers inside
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load or save replaces it and nothing here clears it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError and notifyPlaylistNotLoaded copy this value's name into their intent, so it
	 * must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared here, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; load and expand write it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the status under PLAYLIST_STATUS; getStoredStatus reads the same file from other
	 * components.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app995173.Audio553070.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS",
							    BROADCAST_PREFIX = "com.mivorio.dev842139.app995173.Audio553070.PlaylistManager.broadcast.",
							    BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
							    BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
							    BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
							    BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
							    BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app995173.Audio553070.PlaylistManager.";
	// Extras use a prefix without the activity name
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app995173.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
							    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
							    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
							    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
							    ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL",
							    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
							    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
							    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
							    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
							    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
							    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
							    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	
	/**
	 * 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, one day; the product fits in an int, so the
	 * int arithmetic does not overflow.
	 */
	private static final long DEFAULT_MAX_AGE = 1440 * 60 * 1000; 
	
	public Audio553070_PlaylistManager() 
	{
		super("Audio553070_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is the one savePlaylist created, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel reaches a load or
			// expand that is still running. onHandleIntent then ignores the queued cancel intent.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}	
				stopSelf();
			}
		}
		// super queues the intent, including a cancel intent, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename check, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, and loadPlaylist treats 0 as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked after the load so that a cancel arriving mid-load suppresses the
					// result. An expander left over from an earlier expand also counts if it was
					// cancelled.
					boolean isCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
		           
					if(!isCancelled)
					{
						// A null result covers stale, missing and failed files; loadPlaylist has
						// already set the matching status, and the not-loaded broadcast carries
						// it.
						if (playlist != null)
						{
							// notifyPlaylistLoaded also stores the playlist in currentPlaylist, so
							// a cancelled load leaves currentPlaylist unchanged.
							Intent broadcastIntent = 
								notifyPlaylistLoaded(filename, playlist, BROADCAST_PLAYLIST_LOADED);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = 
								notifyPlaylistNotLoaded(filename, BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Without a current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0),
						      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0),
						      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0),
						      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
	           	   	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	           	   	// An empty filename disables saving, but a missing one does not, because
	           	   	// "".equals(null) is false. savePlaylist then rejects the null and reports
	           	   	// ERROR_SAVING.
	           	   	final boolean saveAfterExpanding = !"".equals(saveFilename) && 
	           	   			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
	           	   	if (!cancelled)
	           	   	{
		           	    if (currentPlaylist != null)
		                {
		           	    	Resources resources = getResources();
		           			if (resources != null)
		           			{
				           	    // The expander takes the id and title, then intentUri, package,
				           	    // class and count from the current playlist. toPlaylist builds the
				           	    // new playlist from that state plus the four resource arrays.
				           	    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			                    if (expander != null)
			                    {
			                    	final String[] files = resources.getStringArray(filesResId);
			                    	final String[] titles = resources.getStringArray(titlesResId);
			                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
			                    	final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                   		expander.intentUri = currentPlaylist.intentUri;
			                   		expander.localPackage = currentPlaylist.localPackage;
			                   		expander.localClass = currentPlaylist.localClass;
			                   		expander.count = currentPlaylist.count;
			                    	playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
			                    }
		           			}
		                }
	           	   	}
	           	   	else
	           	   	{
	           	   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           	   		broadcastError(null, playlistId);
	           	   		return;
	           	   	}
           	   	   
	           	   	// The cancelled flag was checked before expanding, so only the expander's own
	           	   	// cancellation is tested here.
	           	   	boolean isCancelled = (expander != null && expander.isCancelled());
					if (!isCancelled)
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out. The optional
							// save runs last and moves the status on from EXPANDED to SAVED or
							// ERROR_SAVING.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null)
							{
								Intent broadcastIntent =
										notifyPlaylistExpanded(playlist, BROADCAST_PLAYLIST_EXPANDED);
									broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded yet, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the new loader in the field lets onDestroy and a cancel request see it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
            }
            
            try
            {
    			// SAVED and the saved broadcast happen only if save returns normally; an
    			// IOException sets error, which leads to ERROR_SAVING below.
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);	
            }
            catch(IOException ex) 
            {
            	error = true;
            	ex.printStackTrace();
            }
		}	
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, and returns null otherwise,
	 * with the status explaining why. After a cancel without a failure, the status stays LOADING
	 * and the caller reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
            
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
           return null;
        }
        
        try
        {
           	// Taken before load so time spent reading the file does not count towards its age.
           	long now = System.currentTimeMillis(); 
           	
           	loader.load(this, filename);
       		
           	boolean cancelledOrFailed = loader.isCancelled() || loader.hasFailed();
           	if (!cancelledOrFailed)
           	{
           		// For example, with maxAge 86,400,000 and a timestamp one hour before now, age is
           		// 3,600,000, so the playlist counts as FRESH. A timestamp later than now gives a
           		// negative age, which counts as STALE.
           		long age = now - loader.timestamp;
           	
           		// A maxAge of zero or less accepts any age.
           		if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
           		{
           			playlist = loader.buildPlaylist(this);
           			setStatus(PlaylistStatus.FRESH);
           			// AudioService gets the playlist before the caller checks for cancellation, so
           			// it is informed even if the load broadcast is later suppressed.
           			AudioService.onPlaylistLoaded(playlist);
           		}
           		else
           		{
           			setStatus(PlaylistStatus.STALE);
           		}
           	}
           	else if (loader.hasFailed())
           	{
           		setStatus(PlaylistStatus.ERROR_LOADING);
           	}
        }
        catch(FileNotFoundException ex)
        {
        	// FileNotFoundException is an IOException, so it must be caught first to get the
        	// separate NOT_FOUND status.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex)
        {
           ex.printStackTrace();
           setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PLAYLIST_STATUS, status);
	}
	
	/**
	 * Only builds the intent; the caller sends it. The side effect on currentPlaylist is what
	 * makes the load result visible to later expand and save requests.
	 */
	private Intent notifyPlaylistLoaded(String filename, Playlist playlist, String action)
	{
		Intent intent = new Intent();	
		intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return intent;
	}
	
	private Intent notifyPlaylistNotLoaded(String filename, String action)
	{
		Intent intent = new Intent();	
		intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
	}	
	
	private Intent notifyPlaylistExpanded(Playlist playlist, String action)
	{
		Intent intent = new Intent();	
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        // The playlist must be non-null here; the caller checks this.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return intent;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();	
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();	
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The status is always included, while the filename and id are added only when known.
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null)
	    {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so the stored status is up to date once setStatus
	    		// returns.
	    		editor.commit();
	    	}
	    }
	}
	
  	public static String getActionPrefix()
  	{
  		return ACTION_PREFIX;
  	}
  	
  	static Intent createLoadIntent(Context context, String filename)
  	{
  		Intent intent = 
	  		new Intent(ACTION_LOAD, null, context, Audio553070_PlaylistManager.class);
	  	intent.putExtra(EXTRA_FILENAME, filename);
	  	// A max age of 0 turns off the staleness check in loadPlaylist.
	  	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  	return intent;
  	}
  	
    static boolean isExpanding(ContextWrapper context) 
    {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) 
    {
    	PlaylistStatus status = getStoredStatus(context);
        // EXPANDING also counts as loading here, and isSaving treats it the same way.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) 
    {
    	PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
  	static Playlist getCurrentPlaylist()
  	{
  		return currentPlaylist;
  	}
  	
  	static void setCurrentPlaylist(Playlist playlist)
  	{
  		currentPlaylist = playlist;
  	}
    
    private static PlaylistStatus getStoredStatus(ContextWrapper context) 
    {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null && settings.contains(PLAYLIST_STATUS)) 
            {
                // The stored string is always a PlaylistStatus name written by saveStatus, which
                // is what valueOf needs.
                status = 
                	PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return status;
    }
}
