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
 * IntentService that handles load, expand, save and cancel requests. It keeps its status in
 * private shared preferences, so the static queries can read it from any ContextWrapper.
 */
public class Audio553073_PlaylistManager extends IntentService {

	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/*
	 * Actions.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.action.CANCEL";

	/*
	 * Broadcasts.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.broadcast.ERROR";

	/*
	 * Extras for intents or broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app995173.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Preferences.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Creates an IntentService.
	 */
	public Audio553073_PlaylistManager() {
		// The name is given to the worker thread of the IntentService.
		super("Audio553073_PlaylistManager");
	}

	/**
	 * Creates an intent for a 'load playlist' action.
	 * 
	 * @param context
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests only values
		// above 0. A load started from this intent never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the file whose name is encoded in the 'filename'
	 * intent extra.
	 * 
	 * @param filename
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
		try {
			final long start = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancel leaves the status at LOADING, a failure sets ERROR_LOADING. onHandleIntent
			// then decides between a cancelled and a not-loaded broadcast.
			if (storage.isCancelled() || storage.hasFailed()) {
				// Load operation cancelled or failed.
				if (storage.hasFailed()) {
					setStatus(newStatus);
				}
				return null;
			}
			// A negative age means the stored timestamp is later than the start of this load, and
			// it is treated as stale too. With the one-day default, a file written 25 hours
			// earlier gives an age of 90,000,000 and so STALE.
			long age = start - storage.timestamp;
			if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = storage.buildPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Returns the prefix for Intent actions and broadcasts.
	 * 
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix. The extra keys do not.
		return "com.mivorio.dev842139.app995173.Audio553073.PlaylistManager.";
	}

	/**
	 * Sets the given playlist as the one that's loaded by the playlist
	 * manager.
	 * 
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * 
	 * @param playlist
	 *            If null, saving is not performed.
	 * @param filename
	 *            If null or empty, saving is not performed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled, so a write in progress is allowed to finish
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				final long defaultMaxAgeInMillis = 24L /* hrs */
				* 60L /* mins/hr */* 60L /* secs/min */* 1000L;
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						defaultMaxAgeInMillis);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load playlist
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation is checked before the result. A playlist that finished loading just
				// before a cancel is reported as cancelled and is not stored.
				if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Successful load
					if (playlist != null) {
						// Tell application that playlist is freshly loaded.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is set before the broadcast, so a receiver calling
						// getLoadedPlaylist sees the new playlist.
						setLoadedPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Playlist could not be loaded, possibly
					// because it doesn't exist.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, so a later setLoadedPlaylist does not change
				// the shell used for this expansion.
				final Playlist shell = loadedPlaylist;
				if (shell == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String shellId = shell.id;
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
				// and an error broadcast.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources resources;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shellId);
					return;
				} else {
					// Expand playlist
					if (shell == null) {
						expandedPlaylist = null;
					} else {
						resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(shell.id, shell.title);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.artist = shell.artist;
								expander.imageUrl = shell.imageUrl;
								expander.album = shell.album;
								expander.genre = shell.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).toPlaylist();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shellId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, shellId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which becomes the loaded one
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Tell application the playlist is loaded.
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					// Saving happens only after the expanded broadcast, so listeners see EXPANDED
					// before SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// All wind-down code is done in
				// Audio553073_PlaylistManager.onStartCommand(Intent, int, int).
			}
		}
	}

	/**
	 * Handles the case where a cancel command is received.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent runs queued intents one at a time on the worker thread. Setting the
		// cancel flags here reaches a load or expand that is already running instead of waiting
		// behind it. The cancel intent is still handed to super, so it is also queued.
		final String action = (intent == null) ? null : intent.getAction();
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Notifies the UI that the given playlist has been saved to internal
	 * storage.
	 * 
	 * @param filename
	 *            The name of the file containing the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true if the given playlist is being expanded.
	 * 
	 * @param context
	 *            Used as a stand-in for a Context or IntentService.
	 * 
	 * @return True if a playlist is being expanded. False otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a running service. It shows the last
		// status written, not necessarily a live operation.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist currently held by the playlist manager.
	 * 
	 * @return The loaded playlist, or null if none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if a playlist is being loaded.
	 * 
	 * @param context
	 *            Used as a stand-in for a Context or IntentService
	 * @return True if a playlist is being loaded, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being saved to internal persistent
	 * storage.
	 * 
	 * @param context
	 *            Used as a stand-in for a Context or IntentService.
	 * 
	 * @return True if a playlist is being saved. False otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the saved playlist status.
	 * 
	 * @param context
	 *            Used as a stand-in for a Context or IntentService
	 * 
	 * @return The saved playlist status, or PlaylistStatus.UNKNOWN if not
	 *         found.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Sets 'status' and writes it to internal persistent storage.
	 * 
	 * @param playlistStatus
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first because broadcastError reads it for the status extra.
		status = playlistStatus;
		saveStatus(PREFERENCE_STATUS, playlistStatus);
	}

	/**
	 * Saves the playlist status.
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus sees the new value once setStatus returns.
		editor.commit();
	}

	/**
	 * Notifies the application of an error.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
