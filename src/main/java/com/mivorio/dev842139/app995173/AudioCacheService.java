/*
 * Keeps the in-memory audio cache map for one named cache file and drives separate services that
 * load, save, download and update it. Callers use the CacheController methods or start intents,
 * and each request becomes an intent to AudioCacheLoader, AudioCacheSaver, FileDownloader or
 * AudioCacheUpdater. Their local broadcasts come back to four inner receivers registered in
 * onCreate. Those receivers update item status, the pending-download set and the active-download
 * count, and re-broadcast results under this service's own actions. Maps are handed between
 * services by registering them under a filename in a static map. When the download count drops to
 * zero, any unsaved changes are saved and the service leaves the foreground.
 */
package com.mivorio.dev842139.app995173;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Keys of downloads this service started or saw start. The set is reset to null rather than
	 * left empty once its last key is removed, and isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file the current map belongs to, empty until one is selected. It is
	 * stamped on each download intent so that returning broadcasts can be matched against it, even
	 * after a switch.
	 */
	private String currentFilename = "";
	/**
	 * Filename of the save in flight, or empty. startSaver will not start a second save for this
	 * name, and the saver receiver ignores broadcasts naming any other file.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight. onCreate sets it to empty when the loader receiver is
	 * registered. startLoader skips a repeat load of this name, and loader results are only acted
	 * on when they match it or the current file.
	 */
	private String loadingFilename;
	/**
	 * One filename whose load waits for the running save to end. The saver receiver starts it on
	 * SAVED, CANCELLED or ERROR, and any load of that name clears it.
	 */
	private String queuedFilename = "";
	/**
	 * The map counts as changed when this is later than lastSaveTime. For example, a change at
	 * 1000 ms and a save confirmed at 900 ms means there are unsaved changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads holding the foreground notification. It goes up when a download starts
	 * and down when a counted download finishes, is cancelled or fails, and is clamped at zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates change the same notification rather than creating
	 * a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Assigned in onCreate and used for every broadcast sent and received, so nothing here can
	 * broadcast before the service is created.
	 */
	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * When set, cacheListener passes each status change on to it after sending the STATUS_CHANGE
	 * broadcast.
	 */
	private CacheController.StatusListener statusListener;

	/**
	 * Size passed to every map this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Given to each map this service adopts. A successful deletion by the map becomes a DELETED
	 * broadcast, and a failed one becomes an ERROR broadcast whose message names the file.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String filename, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, filename);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * Initial map created with the instance, before any cache file is chosen. onCreate attaches
	 * cacheListener to it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	/**
	 * Registry of maps by cache filename, shared by all instances and created on the first
	 * registration. It lets a map be handed over by name to the services started from here.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Stores the map under the filename, or removes that entry when cache is null. Null or empty
	 * filenames are ignored, so nothing is ever registered under an empty name. For example,
	 * registerCache("a", null) drops any map held for "a".
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(filename, cache);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
	}

	/**
	 * Sets the "notfound_" flag for the file in this service's private preferences. mergeCache
	 * then stops asking for files that were already merged and deleted, or that a merge load
	 * reported missing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same flag. The result is false for null or empty names and for names never marked.
	 */
	private static boolean isNotFound(Context context, String filename)
	{
		boolean result = false;
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_"+filename, false);
			}
		}
		return result;
	}

	/**
	 * The map is registered under the filename before the saver starts, so it can be found under
	 * that name. savingFilename is set before startForegroundService, so a repeat call for the
	 * same name is skipped while this save runs. Null maps and empty names start nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null
			&& !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Saves the current map under the given name, which can differ from currentFilename, for
	 * example when SAVE_CACHE names another file.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Registering the current map under its own name first means that switching back to this name
	 * later finds the map through getCache instead of loading it again.
	 */
	private void saveCurrentCache()
	{
		registerCache(currentFilename, cache);
		saveCache(currentFilename);
	}

	/**
	 * If no map is registered for the name, a fresh empty map becomes current and a load is
	 * started. When that load reports LOADED, the loader receiver calls back here with merge set,
	 * so entries added in the meantime are merged into the registered map if it differs. The merge
	 * flag only matters when a map is already registered. The previous map is never merged into
	 * the fresh one.
	 */
	private void switchCache(String filename, boolean merge)
	{
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = cacheListener;
			registerCache(filename, cache);
			startLoader(filename);
		}
		else
		{
			map.fileDeleteListener = deleteListener;
			map.statusListener = cacheListener;
			if (merge && cache != null && map != cache)
			{
				// Carry the current entries over into the registered map
				map.merge(cache);
			}
			cache = map;
		}
		currentFilename = filename;
	}

	/**
	 * Saves the current map only when something changed since the last confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * lastSaveTime only advances when SAVED is confirmed, so a save still running counts as
	 * unsaved. Calling saveIfChanged again then does nothing, because startSaver skips the name
	 * already in savingFilename.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call raises the count and posts under the same id. Repeated downloads therefore share
	 * one notification, and each later completion needs one decrement.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * ArraySet stores a key only once. The DOWNLOADING broadcast re-adding a key that download
	 * already added still leaves a single entry.
	 */
	private void addPending(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Uses a plain startService, unlike the saver's foreground start. Null or empty names and a
	 * repeat of the load already running are ignored. Starting a load also drops the same name
	 * from the queue.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	// CacheController interface

	@Override
	public final void setItemSize(String key, int size)
	{
		// These CacheController setters only forward to the current map. After onDestroy has
		// cleared the map, calls to them do nothing.
		if (cache != null)
		{
			cache.setItemSize(key, size);
		}
	}

	@Override
	public final void setItemStatusAndSize(String key, int size, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setItemStatusAndSize(key, size, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setItemStatus(key, status);
		}
	}

	/**
	 * Sent both for downloads recorded in the current map and for those the updater service
	 * reports as saved.
	 */
	final void broadcastDownloaded(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setItemDownloaded(String key, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setItemDownloaded(key, downloaded);
		}
	}

	/**
	 * The position, in milliseconds, that the player resumes the item from. A changed position is
	 * an unsaved change.
	 */
	final void setPlayPosition(String key, int position)
	{
		// Only a real change marks the map as changed. For example, setting 5000 when the stored
		// position is already 5000 leaves lastChangeTime alone.
		if (cache != null && cache.getItem(key).playPosition != position)
		{
			cache.setItemPlayPosition(key, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	@Override
	public final boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key already pending returns true straight away, before any other check, so a second
		// request never starts a second download.
		if (isPending(key))
			return true;

		// Returns false for a missing map or an empty key. Without overwrite, an item whose
		// recorded file still exists returns true with no download. A stored item whose file has
		// gone falls through and is fetched again. False is also returned when NetworkUtils
		// refuses downloads.
		if (cache == null || key == null || key.length() == 0)
			return false;

		if (!overwrite)
		{
			// isStored only reflects the map's record, so the file is also checked on disk before
			// the item is reported as already cached.
			if (cache.isStored(key))
			{
				final String filename = cache.getItemPath(key);
				File file = new File(filename);
				if (file != null && file.exists())
				{
					cache.setItemStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, filename);
					return true;
				}
			}
		}
		// Only download when allowed
		if (NetworkUtils.isDownloadAllowed())
		{
			// Show the foreground notification before doing any work. Only a download that
			// starts counts, since only the downloader's broadcasts release the count.
			showForegroundNotification(getNotificationBuilder()
				.setContentText("")					// filename will be set later
				.build());
			// Start a service to do the download
			// Will receive progress and completion notifications via broadcasts
			cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
			//noinspection ResultOfMethodCallIgnored
			new File(cache.getCacheDirectory()).mkdirs();
			// A fresh filename is generated and stored on the item before getItemPath is read, so
			// TO_PATH points at the new file.
			String filename = cache.createFilename(key);
			cache.setItemFilename(key, filename);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", key);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.TO_PATH", cache.getItemPath(key));
			intent.putExtra("com.mivorio.dev842139.app995173.extra.ACCEPT_HEADER", "audio/*");		// only audio files are acceptable
			intent.putExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", autoplay);
			// The cache filename travels with the download. The downloader receiver compares it
			// with currentFilename to decide whether the result belongs to the current map.
			intent.putExtra("com.mivorio.dev842139.app995173.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The downloader is always told not to overwrite. The overwrite argument here only
			// decides whether the on-disk check above is skipped.
			intent.putExtra("com.mivorio.dev842139.app995173.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev842139.app995173.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(intent);
			// The key is added after the downloader is started. From then on, repeat calls return
			// true at the pending check.
			addPending(key);
			return true;
		}

		return false;
	}
	
	@Override
	public final void selectCache(String name)
	{
		// An empty name does nothing. Selecting the current name is a no-op. With no current name,
		// the switch merges, so entries gathered before any file was chosen are kept. For example,
		// current "" and name "a" calls switchCache("a", true). Otherwise the current map is saved
		// under its own name and the new one replaces it without merging.
		if (name.length() > 0)
		{
			if (cache == null)			// by rights this should never be the case (see onCreate()) but just in case...
			{
				switchCache(name, false);
			}
			else
			{
				if (name.equals(currentFilename))
				{
					// The cache is already loaded, nothing to do
				}
				else
				{
					if (currentFilename == null || currentFilename.length() <= 0)
					{
						// No current cache to save, just switch to the new one
						switchCache(name, true);
					}
					else
					{
						// Save the current cache (to the named file) then load the new one
						saveCurrentCache();
						// saveCurrentCache has already registered the old map under its name, so
						// switching back later finds it without a reload.
						switchCache(name, false);
					}
				}
			}
		}
	}

	@Override
	public final void mergeCache(String name)
	{
		// Asks the loader to load the named file with MERGE_AND_DELETE. The result is handled in
		// the loader receiver's merge branch. Names flagged as not found, and the current file
		// itself, are skipped.
		if (name.length() > 0 && !isNotFound(this, name) && !name.equals(currentFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", name);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	final boolean isPending(String key)
	{
		// False for a null key or when nothing is pending.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void broadcastAlreadyInCache(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A plain queue request: no overwrite, no autoplay.
	 */
	@Override
	public final boolean queueDownload(String key)
	{
		return download(key, false, false, null);
	}

	@Override
	public final void cancelDownload(final String key)
	{
		// Only items in QUEUED or DOWNLOADING status can be cancelled. The downloader gets a
		// CANCEL action carrying the same cache filename tag. The count is released when its
		// CANCELLED broadcast comes back, not here.
		if (cache == null || key == null || key.length() <= 0)
			return;

		CacheItem.CacheStatus status = cache.getItemStatus(key);
		if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
			return;

		Intent intent = new Intent("com.mivorio.dev842139.app995173.FileDownloader.action.CANCEL", null,
			getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev842139.app995173.extra.AUDIO_CACHE_FILENAME", currentFilename);
		startService(intent);
	}

	@Override
	public final boolean deleteCache(final String key)
	{
		// Returns false for a missing map, an empty key, when downloads are not allowed, or when
		// the item is not stored. Otherwise it returns true at once, even though a background
		// deletion may still fail and be reported later as an ERROR broadcast.
		if (cache == null || key == null || key.length() <= 0 || !NetworkUtils.isDownloadAllowed())
			return false;
		
		if (!cache.isStored(key))
			return false;
		
		final String filename = cache.getItemPath(key);
		if (filename != null && filename.length() > 0)
		{
			File file = new File(filename);
			if (file != null && file.exists())
			{
				// The callback reads the cache field when the task finishes, not when it starts,
				// so after a cache switch the item is reset in the map that is current at that
				// time. A destroyed service has no map left to reset.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleteResult(boolean deleted)
					{
						if (deleted)
						{
							if (cache != null)
							{
								cache.setItemDownloaded(key, false);
								cache.setItemStatus(key, CacheItem.CacheStatus.READY);
							}
							broadcastDeleted(key, filename);
						}
						else
						{
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
						}
					}
				});
				task.execute(filename);
			}
			else
			{
				// The file is already gone, so the item is reset at once and no DELETED broadcast
				// is sent.
				cache.setItemDownloaded(key, false);
				cache.setItemStatus(key, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	final void broadcastDeleted(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final CacheItem getItem(String key)
	{
		// These lookups fall back to CacheItem.empty(), false or an empty string once onDestroy
		// has cleared the map.
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key)
	{
		return (cache != null) ? cache.hasItem(key) : false;
	}

	@Override
	public final boolean isStored(String key)
	{
		return (cache != null) ? cache.isStored(key) : false;
	}

	@Override
	public final String getItemPath(String key)
	{
		return (cache != null) ? cache.getItemPath(key) : "";
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String getItemKey(String urlOrPath)
	{
		return (cache != null) ? cache.getItemKey(urlOrPath) : "";
	}

	/**
	 * Every status change in the adopted map counts as an unsaved change. It is broadcast as
	 * STATUS_CHANGE with the status name and the affected filename, and then passed on to
	 * statusListener.
	 */
	private CacheController.StatusListener cacheListener = new CacheController.StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev842139.app995173.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev842139.app995173.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
	
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A bare error with an empty FILE extra and no message. broadcastErrorMessage adds the key and
	 * a message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev842139.app995173.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the outcome of the save named in savingFilename and ignores broadcasts for other
	 * names. All three outcomes clear savingFilename and start any queued load. Only SAVED moves
	 * lastSaveTime, so after a cancel or error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Stamped at confirmation time. hasUnsavedChanges compares later changes
					// against this moment.
					lastSaveTime = System.currentTimeMillis();
					Intent reply = new Intent();
					reply.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.SAVED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("com.mivorio.dev842139.app995173.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(reply);
					// Cleared before the queued load starts, so a later startSaver for this same
					// name is no longer skipped.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// The current cache file is saved so we can now start loading the
						// queued cache. Only one load can be queued.
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// Start the queued load, if any
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// Start the queued load, if any
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. A MERGE_AND_DELETE result folds another file's map into
	 * the current one. A plain result adopts the loaded map only when it belongs to the current
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;

				if (intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.MERGE_AND_DELETE", false))
				{
					// Merge the loaded cache with the current one, make it the current cache
					// and delete the loaded file. Not done for the current cache file.
					boolean needsDelete = false;
					// The current entries are merged into the loaded map, which then becomes
					// current and is registered under currentFilename. The loaded file is deleted
					// from app-private storage in the background, ignoring the result. The file is
					// flagged as not found and its registry entry is dropped, so mergeCache will
					// not request it again.
					if (filename.length() > 0 && !filename.equals(currentFilename))
					{
						// The map is ready to be read and merged with the current cache
						AudioCacheMap map = getCache(filename);
						if (map != null)
						{
							needsDelete = true;
							if (map != null)
							{
								// Set up the map's listeners
								map.fileDeleteListener = deleteListener;
								map.statusListener = cacheListener;

								if (map != cache && cache != null)
								{
									map.merge(cache);
								}
								cache = map;
								registerCache(currentFilename, cache);
							}
							final File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists())
							{
								// Delete the merged cache file
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleteResult(boolean deleted){}
								});
								task.execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && caches != null)
							{
								caches.remove(filename);
							}
						}
					}
					// Set only when a registered map was found and merged. It marks the merged
					// result as changed so a later save keeps it, and announces the load.
					if (needsDelete)
					{
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else
				{
					// Only the current file's load swaps maps. For example, if "a" is selected and
					// then "b", a LOADED for "a" matches neither currentFilename nor
					// loadingFilename and is ignored.
					if (filename.equals(currentFilename))
					{
						switchCache(filename, true);
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename))
					{
						loadingFilename = "";
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Receives the filename even for calls with MERGE_AND_DELETE set
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				// In merge mode, a missing file is flagged so mergeCache stops asking for it. In
				// normal mode, an error is broadcast only for the load in flight.
				if (intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
				// Loader errors in merge mode produce no broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.MERGE_AND_DELETE", false)
					&& filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. isCurrent is worked out once from the cache filename tag.
	 * Most actions apply when the tag is the current file or the current map already has the key.
	 * CANCELLED and ERROR also apply to pending keys.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev842139.app995173.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
				// The key is also added to the pending set, so later repeat download calls return
				// true while the downloader works. The event is relayed as this service's own
				// DOWNLOADING broadcast.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.TO_PATH");
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					Intent reply = new Intent();
					reply.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.DOWNLOADING");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", fromUri);
					reply.putExtra("com.mivorio.dev842139.app995173.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(reply);
				}
			}
			if ("com.mivorio.dev842139.app995173.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.TO_PATH");
						cache.setItemDownloaded(fromUri, true);
						cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// Any autoplay PendingIntent is fired only after the item is marked
						// downloaded.
						if (intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Ignore - the pending intent was cancelled
								}
							}
						}

						// Only downloads for the current cache file or tracked as pending
						// count towards the foreground notification
						boolean needsDecrement = isCurrent || isPending(fromUri);

						// The pending entry is removed only after needsDecrement has been read,
						// because isPending reports false once the key is gone.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// For example, two started downloads make the count 2. The first
						// completion leaves 1 and the notification stays. The second reaches 0,
						// saves any changes, then stopForeground(true) removes the notification.
						if (needsDecrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
					            saveIfChanged();
								stopForeground(true);
							}
						}
                    }

                    // Downloads for another cache file are recorded by the updater service
					if (!isCurrent)
					{
						// Results tagged with another cache file are passed to AudioCacheUpdater
						// as a foreground service. All of the downloader's extras are copied,
						// including AUTOPLAY and AUTOPLAY_INTENT, plus the cache filename, key and
						// path. The updater receiver handles the reply.
						String cacheFilename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.AUDIO_CACHE_FILENAME");
						String localUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty()
							&& fromUri != null	&& !fromUri.isEmpty()
							&& localUri != null	&& !localUri.isEmpty())
						{
							Intent svc = new Intent("com.mivorio.dev842139.app995173.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								svc.putExtras(intent.getExtras());
							}
							svc.putExtra("com.mivorio.dev842139.app995173.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							svc.putExtra("com.mivorio.dev842139.app995173.extra.KEY", fromUri);
							svc.putExtra("com.mivorio.dev842139.app995173.extra.PATH", localUri);
							ContextCompat.startForegroundService(AudioCacheService.this, svc);
						}
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					// Total and progress are cast to int for setProgress.
					long progress = intent.getLongExtra("com.mivorio.dev842139.app995173.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev842139.app995173.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.TO_PATH");
					String filenameOnly = "";	// default to blank
					if (toPath != null)
					{
						// Only the last path component is shown, split on '/' or else '\\'. For
						// example, "/x/y/song.mp3" shows "song.mp3", and a path with no separator
						// is shown whole.
						int slash = toPath.lastIndexOf('/');
						if (slash < 0)
							slash = toPath.lastIndexOf('\\');
						if (slash >= 0)
							filenameOnly = toPath.substring(slash + 1);
						else
							filenameOnly = toPath;
					}
					Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int) total, (int) progress, false)
						.build();
					// Re-posting under the foreground notification's id updates it in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev842139.app995173.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri) || isPending(fromUri)))
				{
					// The status is set for any matching key. The count is released only for
					// downloads this service counted, meaning the current file's or pending ones.
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					// Release the foreground hold only for downloads this service counted
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
				            saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri) || isPending(fromUri)))
				{
					// A non-empty ERROR_MESSAGE is relayed in the reply's FILE extra. Otherwise a
					// bare error is broadcast.
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent reply = new Intent();
						reply.setAction("com.mivorio.dev842139.app995173.AudioCache.broadcast.ERROR");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra("com.mivorio.dev842139.app995173.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(reply);
					}
					else
					{
						broadcastError();
					}
					// Same release rule as for CANCELLED.
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
				            saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results for downloads recorded into another cache file by AudioCacheUpdater. The
	 * count is released only for keys still pending. SAVED always broadcasts DOWNLOADED, after
	 * firing any autoplay intent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Ignore - the pending intent was cancelled
							}
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// DOWNLOADED is broadcast before the count drops, so listeners hear about
						// the file before the foreground notification is removed.
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
				            saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.KEY");
				// Cancels and errors for keys no longer pending are ignored, because their count
				// was already released.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
		                saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
		                saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Prepares the broadcast manager and the notification channel. It attaches cacheListener to
	 * the current map, and registers the four receivers before any request can start work that
	 * reports back through them.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// download progress stays quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Ensure there is always a cache, so lookups work before a cache file is selected
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheListener;

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev842139.app995173.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev842139.app995173.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev842139.app995173.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev842139.app995173.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev842139.app995173.FileDownloader.broadcast.ERROR");
			// A broadcast matches a filter only if the filter lists each of its categories, so
			// CATEGORY_DEFAULT is added to match broadcasts that carry it, as all those sent here
			// do.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts with no save in flight, so the first startSaver for any name goes ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev842139.app995173.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches start requests by action. Unknown actions, START and SET_ITEM only keep the
		// service running.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.START"))
		{
			// The service is already started so there's nothing to do here
		}
		else if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.SAVE_CACHE"))
		{
			// Fall back to the current cache file when no filename is given
			String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
			// With no filename and no current file, saveCache gets an empty name that startSaver
			// ignores. ONLY_IF_CHANGED skips the save when nothing changed since the last
			// confirmed save.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.LOAD_CACHE"))
		{
			// Fall back to the current cache file when no filename is given
			String filename = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// An empty name here is ignored by startLoader.
			startLoader(filename);
		}
		else if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY_INTENT");
			// The result is dropped. Requesters learn the outcome from the broadcasts.
			download(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev842139.app995173.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.FROM_URI");
			deleteCache(key);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get the service through ServiceBinder and use it as a CacheController.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so that no broadcast can reach the map while it is
		// being torn down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // This must come before the map is cleared, since startSaver needs the map. Clearing the
        // listeners afterwards stops the map from calling back into a destroyed service. The
        // CacheController methods then fall back to their no-map defaults.
        saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.fileDeleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
