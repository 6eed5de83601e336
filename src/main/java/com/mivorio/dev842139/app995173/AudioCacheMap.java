/*
 * Keeps per-key download state in an access-ordered map that evicts the least recently used item
 * and deletes its file. Status changes and deletions are reported to optional listeners. save and
 * load turn the map into a JSON array in that same order and back again, which is how the loader,
 * saver and updater services share a map through files. The single-item setters create the key's
 * item on demand.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items by key, the least recently used first. It holds at most the size it is
 * given: one item more drops the least recently used one and deletes that item's file. The files
 * live in one directory on external storage. Its methods are synchronized, because the saver writes
 * a map out on its own thread.
 */
final class AudioCacheMap {

    interface FileDeleteListener {
        void onDeleteResult(String key, String filename, boolean deleted);
    }

    /**
     * With a size of 0, removeEldestEntry removes every item right after its put, so this map
     * never keeps one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Relative to the root of external storage; getCacheDirectory joins the two.
     */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev842139.app995173/files/audio_cache";

    /**
     * Only setItemStatus calls it, and only when a status really changes.
     */
    CacheController.StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final int maxSize;

    /**
     * The true flag orders by access: get and put move a key to the end, so iteration runs from
     * least to most recently used. Reads such as getItem and isStored also reorder, but
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With maxSize 3, a put that brings in a fourth distinct key makes the size 4, so the
            // eldest item is dropped and its file deleted.
            if (size() <= maxSize) {
                return false;
            }
            // Runs inside put, so the file is deleted and the listener is called while this map's
            // lock is held.
            deleteFile(eldest.getValue());
            return true;
        }
    };

    AudioCacheMap(int size, FileDeleteListener fileDeleteListener) {
        this.maxSize = size;
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * An empty fileName means there is no download. A file that is already gone produces no
     * callback.
     */
    private void deleteFile(CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (fileDeleteListener != null) {
                    // deleted is false when File.delete fails, and the file then stays on disk.
                    fileDeleteListener.onDeleteResult(item.key, file.getPath(), deleted);
                }
            }
        }
    }

    /** The key's item, added when the key is new. */
    private CacheItem item(String key) {
        // The get counts as an access and moves the key to the most recent end. A new put can
        // evict the eldest item. This method is not synchronized, so callers hold the lock or own
        // the map alone, as load does.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The copy lets merge and save iterate without a ConcurrentModificationException while other
     * threads call the setters.
     */
    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    /** Takes in the other map's items; where both hold a key, the other's item wins. */
    synchronized void merge(AudioCacheMap other) {
        // The other map's items arrive in its least-recently-used order and become this map's most
        // recent items. The same CacheItem objects end up shared by both maps. Going over maxSize
        // evicts this map's oldest items and deletes their files.
        for (CacheItem item : other.snapshot()) {
            items.put(item.key, item);
        }
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setItemStatusAndSize(String key, int size, CacheItem.CacheStatus status) {
        // The size is set first, so a status listener that reads the item already sees the new
        // size.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /** The status listener hears of each change. */
    synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setItemFilename(String key, String filename) {
        item(key).fileName = filename;
    }

    synchronized void setItemPlayPosition(String key, int position) {
        item(key).playPosition = position;
    }

    /** The item has a downloaded file. */
    synchronized boolean isStored(String key) {
        // Both the downloaded flag and a file name are needed. Whether the file still exists is
        // not checked.
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and is not added.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    /** The path of the item's file, "" while it has none. */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    /** The key itself, or the key of the item whose file has this path, else "". */
    synchronized String getItemKey(String urlOrPath) {
        // A key lookup first, then a linear scan over the items' full paths.
        if (items.containsKey(urlOrPath)) {
            return urlOrPath;
        }
        for (CacheItem item : items.values()) {
            // The path is built just as getItemPath builds it, so a path from getItemPath leads
            // back to its key.
            if (item.fileName.length() > 0 && new File(getCacheDirectory(), item.fileName).getPath().equals(urlOrPath)) {
                return item.key;
            }
        }
        return "";
    }

    static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** A file name for the key's download: its hash, then the last part of its path. */
    static String createFilename(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Writes the items, least recently used first, as JSON to the named file in the app's files.
     * One file is written at a time, so the saver and the updater do not write one file together.
     */
    void save(Context context, String filename) throws IOException {
        // Locking the class, not the instance, serializes saves of every map, whichever service
        // starts them. snapshot still takes the instance lock.
        synchronized (AudioCacheMap.class) {
            JSONArray array = new JSONArray();
            try {
                for (CacheItem item : snapshot()) {
                    array.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("size", item.size).put("playPosition", item.playPosition));
                }
            } catch (JSONException e) {
                // Wrapped so that every failure reaches callers as an IOException.
                throw new IOException(e);
            }
            // Writing to a .part file and then renaming it means the named file is only ever
            // replaced by a completely written one.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename + ".part", Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(array.toString());
            }
            File file = context.getFileStreamPath(filename);
            if (!context.getFileStreamPath(filename + ".part").renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /** Reads a map that save wrote; FileNotFoundException when the file is missing. */
    static AudioCacheMap load(Context context, String filename, int size) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which the loader and
        // updater treat as "no file yet".
        String text = NetworkUtils.readText(new FileInputStream(context.getFileStreamPath(filename)));
        // No listeners are set, so loading reports nothing.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Entries are put in file order, which restores the saved recency order. A file
                // with more entries than size evicts the earliest ones and deletes their files. A
                // duplicate key updates its item and moves it to the end.
                CacheItem item = map.item(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported below as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.size = entry.getInt("size");
                item.playPosition = entry.getInt("playPosition");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
