/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also records its progress as a status
 * name in private shared preferences, so other components can poll it through the static helpers.
 * A load reads a stored playlist, rejects it when it is older than a maximum age, and makes it the
 * static current playlist. An expand rebuilds that current playlist from four string-array
 * resources, keeping its playback settings, and can save the result; a save writes the current
 * playlist to a named file. A cancel request is handled in onStartCommand, ahead of the queue, by
 * setting a flag and cancelling any active loader or expander.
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
public class Audio552874_PlaylistManager extends IntentService {
	/**
	 * Also names the shared preferences file once its trailing dot is dropped, so changing this
	 * value loses any status already stored.
	 */
	final static String ACTION_BASE = "com.mivorio.dev842139.app995173.Audio552874.PlaylistManager.";
	final static String EXTRA_BASE = "com.mivorio.dev842139.app995173.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns the age check off; when the extra is absent, onHandleIntent
	 * falls back to DEFAULT_MAX_AGE.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	/**
	 * The value is a PlaylistStatus name, which readStatus turns back into the constant with
	 * valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * That is 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L; // One day by default

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and cancelling reaches into whichever loader or
	 * expander is active.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Nothing in this class clears the flag, so once a cancel arrives, later load and expand
	 * requests in the same service instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The field is static so it outlives the service instance; expand and save read it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio552874_PlaylistManager() {
		super("Audio552874_PlaylistManager");
	}

	/**
	 * A null or empty filename makes the load branch report ERROR_LOADING instead of reading
	 * anything.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Make an intent to initiate the loading of a playlist
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force loading even if we have it cached
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch ends with a result broadcast or an error broadcast that carries the status
		// at that moment.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load returns because a cancel can arrive while the
			// load blocks, and in that case even a loaded playlist is discarded.
			if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null  && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result means the file was not found, was stale or failed to load; the
			// not-loaded broadcast reports which one through the status extra.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static is read once, so the rest of this branch works on the same playlist even
			// if setCurrentPlaylist replaces it in the meantime.
			final Playlist savedPlaylist = currentPlaylist;
			if (savedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String savedPlaylistId = savedPlaylist.id;
			// All four resource ids must be supplied, because each one is passed to getStringArray
			// and a missing id arrives as 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; if saving was requested, savePlaylist then
			// rejects the null and sets ERROR_SAVING after the expand has already succeeded.
			final boolean saveAfterExpanding =
					(!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist modifiedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylist.id);
				return;
			} else {
				if (savedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								savedPlaylist.id, savedPlaylist.title);
						if (playlistExpander != null) {
							// Carry the playback settings over to the expanded playlist
							playlistExpander.currentIndex = savedPlaylist.currentIndex;
							playlistExpander.shuffle = savedPlaylist.shuffle;
							playlistExpander.repeatMode = savedPlaylist.repeatMode;
							playlistExpander.position = savedPlaylist.position;
							modifiedPlaylist = playlistExpander
									.expand(res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypeResId)).toPlaylist();
						}
					}
				}
			}
			// The expander may be cancelled from onStartCommand while expand is running, so its
			// state is checked before the result is used.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylistId);
				return;
			}
			if (modifiedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, and the broadcast then makes the expanded playlist
				// the current one, so a save or expand that follows uses it.
				AudioService.onPlaylistExpanded(modifiedPlaylist);
				broadcastPlaylistExpanded(modifiedPlaylist);
				// In this case the status goes from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(modifiedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, savedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or set, this is null and savePlaylist reports
			// ERROR_SAVING.
			final Playlist savedPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(savedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null for a cancelled load, a failed load, a stale save, a missing file or an I/O
	 * error, and sets the matching status in each case except cancellation, which the caller
	 * handles.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count towards the age.
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Abort if cancelled or failed loading; a failure is a loading error
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check if the saved state is older than maxAge
				final long loadAge = timeNow - playlistStore.timestamp;
				if (!(maxAge <= 0 || (loadAge >= 0 && loadAge <= maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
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
		// A new store wraps the playlist being saved; with status SAVING, onDestroy leaves this
		// store running.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the stored preference are updated together; commit writes synchronously,
		// so readStatus sees the new value as soon as this returns.
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting the static here makes the loaded playlist the one that later expand and save
			// requests use.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A null filename or playlist id is left out of the broadcast rather than sent as an empty
	 * extra.
	 */
	private void broadcastError(String filename, String savedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (savedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		// readStatus must open the same file name, or it will never see the status written here.
		SharedPreferences preferences = getSharedPreferences(ACTION_BASE.substring(0,
				ACTION_BASE.length() - 1), // Remove the trailing '.'
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		// True while a save or an expansion is in progress
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus == PlaylistStatus.SAVING
				|| savedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				ACTION_BASE.substring(0, ACTION_BASE.length() - 1), // Remove the trailing '.'
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				String statusName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * This is null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio552874_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
