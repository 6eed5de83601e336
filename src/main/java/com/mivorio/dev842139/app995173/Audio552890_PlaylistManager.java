/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes its status both to a field and
 * to a private SharedPreferences file, so the static query methods can read it from any
 * ContextWrapper without a running service. The playlist lives in a static field: loading sets it,
 * expanding reads it and replaces it with the expanded result, and saving writes it to a file.
 * Cancel intents are caught in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after each long step.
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

public class Audio552890_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app995173.Audio552890.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app995173" + ".PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long MAX_AGE_DEFAULT = 1000L * 60 * 60 * 24;
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_FILE_NAME = "com.mivorio.dev842139.app995173.Audio552890.PlaylistManager";
	private static final String STATUS_SETTING_NAME = "STATUS";
	/**
	 * Static so the playlist outlives the service instance, since an IntentService stops once its
	 * queue is empty. It is written on the worker thread and read through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change its state while the
	 * worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The in-memory copy of the persisted status, which broadcastError and the not-loaded
	 * broadcast send as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio552890_PlaylistManager() {
		super("Audio552890_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gives UNKNOWN when nothing is stored yet. A stored status stays until the next setStatus
	 * call, even after the service has stopped.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_SETTING_NAME)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_SETTING_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts depend on this manager, so none can be sent before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the file write can finish. A load is
		// cancelled through its state field, and the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null) {
				if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
					this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before loading starts so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				Playlist playlist = null;
				// A null or empty filename skips loading and ends in ERROR_LOADING further down.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The load counts as cancelled if any one of three things is set: the service
					// flag, the loader's state or the expander's state. Any of them leads to
					// CANCELLED_LOADING.
					if (!this.cancelled) {
						if ((this.playlistFile == null) || !this.playlistFile.isCancelled()) {
							if (((this.expander == null) || !this.expander.isCancelled())) {
								if (playlist != null) {
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// loadedPlaylist is replaced only when the load succeeds,
										// so a failed load keeps the previous playlist.
										loadedPlaylist = playlist;
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										this.broadcastManager.sendBroadcast(broadcastIntent);
									}
									return;
								}
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This carries whatever status loadPlaylist left behind: STALE,
								// NOT_FOUND or ERROR_LOADING.
								broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								this.broadcastManager.sendBroadcast(broadcastIntent);
								return;
							}
						}
					}
					// Reached only when one of the cancellation checks above failed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot so that a setLoadedPlaylist call during expansion does
				// not change the input.
				final Playlist playlist = loadedPlaylist;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id is 0 when its extra is missing, and that id is passed to
					// getStringArray unchanged.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!this.cancelled) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander takes the source playlist's folder, prefix,
								// extension and suffix before expanding, so the expanded entries
								// are built from the same naming parts.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.folder = playlist.folder;
									this.expander.prefix = playlist.prefix;
									this.expander.extension = playlist.extension;
									this.expander.suffix = playlist.suffix;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					} else {
						// The cancel arrived before expansion began, so the expander is never
						// built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// A cancel that arrives during expand() is only noticed here, afterwards, and
					// any result it produced is dropped.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before the broadcast goes out
						// and before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same intent, so the status goes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					// No playlist has been loaded, so there is nothing to expand and no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is in the static field. If that playlist is null or the
				// filename is null or empty, the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			// Cancellation is handled in onStartCommand.
			if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Every path that does not reach SAVED ends at the ERROR_SAVING code at the bottom: a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistFile so a cancel in onStartCommand can reach it. onDestroy leaves
			// it alone while the status is SAVING.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null if the file is stale, missing or fails to load, or if the load is cancelled. It
	 * sets the matching status in every case except cancellation, which leaves LOADING for
	 * onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					boolean isFresh = true;
					long lastModified = this.playlistFile.timestamp;
					// Example: currentTime 1,000,000 and timestamp 900,000 give an age of 100,000
					// ms, which is fresh under the one-day default. A timestamp later than
					// currentTime gives a negative age, which counts as stale.
					long age = currentTime - lastModified;
					// A max age of zero or less disables the freshness check.
					if (maxAgeMillisecs > 0) {
						isFresh = ((age >= 0) && (age <= maxAgeMillisecs));
						if (!isFresh) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The status becomes FRESH and AudioService is notified only after the
					// playlist has been built.
					playlist = this.playlistFile.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.playlistFile.hasFailed()) {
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

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field first and then the stored value, so a broadcast sent next reads the same
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SETTING_NAME, status);
	}

	private void saveStatus(String settingName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(settingName, status.name());
				// commit() writes synchronously, so the status is on disk before the next
				// broadcast. A receiver that calls readStatus therefore sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always set. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation on any
				// loader or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
