/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent takes
 * each queued intent on the worker thread, calls loadPlaylist or savePlaylist or builds a
 * PlaylistExpander, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it without a service instance. Expand and
 * save act on the static currentPlaylist, whichever playlist a load, an expand or
 * setCurrentPlaylist last stored. CANCEL is acted on in onStartCommand, which flags the loader or
 * expander that is in use.
 */
package com.mivorio.dev842139.app995173;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev842139.app995173.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app995173.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;

public class Audio552878_PlaylistManager extends IntentService
{
	/**
	 * Shared by every caller and every service instance. broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it. While it is null, an expand
	 * reports ERROR_EXPANDING and a save reports ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread. The broadcast helpers copy its name, so the status must be set before they
	 * run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load, save or expand. Volatile so that a cancel from onStartCommand or
	 * onDestroy on the main thread reaches the instance the worker thread is using.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Set by CANCEL and not reset here. While it is true, LOAD and EXPAND end in their CANCELLED
	 * status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio552878_PlaylistManager()
	{
		super("Audio552878_PlaylistManager");
	}

	/**
	 * The field serves this instance's broadcasts, and the persisted copy serves the static status
	 * checks. Both are updated together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	// ********************************************************************************
	// region Static
	// ********************************************************************************
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio552878_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here and in isSaving, so during an expand all three checks
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			;
	}

	/**
	 * Reads the persisted value, so it works from any component that has a context, and returns
	 * UNKNOWN when nothing is stored. The stored string must be an enum name, which saveStatus
	 * ensures; otherwise valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
		{
			final String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String loadFileName)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.LOAD", null, context, Audio552878_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", loadFileName);
		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Shared by the action and broadcast strings, but not by the extra keys, which use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.";
	}

	// ********************************************************************************
	// endregion Static
	// ********************************************************************************

	// ********************************************************************************
	// region IntentService ********************************************************************************
	// ********************************************************************************

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread one intent at a time in arrival order. So a SAVE queued after
		// a LOAD sees the playlist that load placed in currentPlaylist.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String loadFileName = intent.getStringExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms, which is one day. A value of 0 or less
				// turns off the age check in loadPlaylist.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (loadFileName != null
					&& !"".equals(loadFileName))
				{
					final Playlist loadedPlaylist = loadPlaylist(loadFileName, maxPlaylistAgeMillis);
					// Checked before the null result because a cancelled load also returns null.
					// Without this check it would be reported as PLAYLIST_NOT_LOADED.
					if (cancelled
						|| (loader != null
						&& loader.isCancelled())
						|| (expander != null
						&& expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					}
					else if (loadedPlaylist != null)
					{
						broadcastLoaded(loadFileName, loadedPlaylist);
					}
					else
					{
						// Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or when
						// buildPlaylist returned null. The broadcast carries that status.
						broadcastNotLoaded(loadFileName);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				}
			}
			else if ("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistIdForErrorReporting = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null)
				{
					// Each id must name a string-array resource. The default 0 is not a valid id,
					// so getStringArray would throw Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedPlaylistFileName = intent.getStringExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
					// A missing filename counts as non-empty here. With the flag set, savePlaylist
					// then receives null and reports ERROR_SAVING.
					final boolean saveAfterExpand = ((!"".equals(expandedPlaylistFileName))
						&& intent.getBooleanExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled)
					{
						playlistIdForErrorReporting = currentPlaylist.id;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdForErrorReporting);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// A new expander for each request, kept in the field so onStartCommand
							// or onDestroy can cancel it while expand runs.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// A cancel is checked before the result, so a cancelled expansion is reported
					// as CANCELLED_EXPANDING and never as EXPANDED.
					if (expander != null
						&& expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdForErrorReporting);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							broadcastExpanded(expandedPlaylist);
						}

						// The save comes after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdForErrorReporting);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdForErrorReporting);
				}
			}
			else if ("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again. A null current playlist or an empty name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String saveFileName = intent.getStringExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), saveFileName);
			}
			else if ("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the intent. So CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent, and the queued CANCEL then does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// ********************************************************************************
	// endregion IntentService ********************************************************************************
	// ********************************************************************************

	// ********************************************************************************
	// region Private Helper Methods
	// ********************************************************************************
	private Playlist loadPlaylist(String loadFileName, long maxPlaylistAgeMillis)
	{
		Playlist ret = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the age is measured from before the file is
				// read.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, loadFileName);
				// If the loader is cancelled, the status stays LOADING and null is returned; a
				// failure is ERROR_LOADING.
				if (!loader.isCancelled()
					&& !loader.hasFailed())
				{
					// Example: with nowMillis 10000 and timestamp 4000 the age is 6000, accepted
					// for a max of 6000 or more and STALE for 5000. A timestamp after nowMillis
					// gives a negative age, which is STALE unless the max is 0 or less.
					final long ageMillis = nowMillis - loader.timestamp;
					if (maxPlaylistAgeMillis <= 0
						|| (ageMillis >= 0
						&& ageMillis <= maxPlaylistAgeMillis))
					{
						ret = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status becomes FRESH before AudioService is told. The broadcast and the
						// currentPlaylist update come later, in onHandleIntent.
						AudioService.onPlaylistLoaded(ret);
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
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlistToSave, String saveFileName)
	{
		// Starts true, so every path that does not reach SAVED ends with ERROR_SAVING and an error
		// broadcast. Those paths are a null playlist, a null or empty name, and an IOException.
		boolean saveFailed = true;

		if (playlistToSave != null
			&& saveFileName != null
			&& !"".equals(saveFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field while status is SAVING, which is what makes
			// onDestroy skip cancelling it.
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try
				{
					loader.save(this, saveFileName);
					saveFailed = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (saveFailed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}

	}

	/**
	 * commit writes synchronously, so the new status is stored before the caller sends its
	 * broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPref = getSharedPreferences(
			"com.mivorio.dev842139.app995173.Audio552878.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so callers set the failure status first. The filename
	 * and id are added only when non-null, so load and save errors carry a filename and expand
	 * errors carry a playlist id.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String fileName, Playlist loadedPlaylist)
	{
		if (loadedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver calling getCurrentPlaylist gets the playlist named
			// in the broadcast.
			setCurrentPlaylist(loadedPlaylist);
			intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev842139.app995173.Audio552878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, as in broadcastLoaded.
			setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// ********************************************************************************
	// endregion Private Helper Methods
	// ********************************************************************************
}
