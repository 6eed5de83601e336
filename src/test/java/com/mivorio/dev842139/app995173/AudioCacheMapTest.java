/*
 * Checks two behaviours of AudioCacheMap under Robolectric: eviction once it holds more keys than
 * its size, and which status changes reach its listener. The first test fills a size-two map with
 * two real files, touches one key and then adds a third, so the untouched key is evicted along
 * with its file. The second counts listener calls across repeated and combined status updates.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void keepsAtMostItsSizeDroppingTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Storage is marked mounted before the map resolves its cache directory and item paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, done) -> deleted.add(key + " " + done));
        new File(map.getCacheDirectory()).mkdirs();
        for (String key : new String[]{"http://a/1.wav", "http://a/2.wav"}) {
            map.setItemFilename(key, map.createFilename(key));
            new File(map.getItemPath(key)).createNewFile();
        }
        String dropped = map.getItemPath("http://a/2.wav");
        map.getItem("http://a/1.wav");
        map.setItemStatus("http://a/3.wav", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.hasItem("http://a/2.wav"));
        assertFalse(new File(dropped).exists());
        assertEquals(List.of("http://a/2.wav true"), deleted);
        assertTrue(map.hasItem("http://a/1.wav") && map.hasItem("http://a/3.wav"));
        assertEquals("http://a/1.wav", map.getItemKey(map.getItemPath("http://a/1.wav")));
    }

    @Test
    public void statusListenerHearsChangesOnly() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(5, null);
        map.statusListener = (key, status) -> heard.add(status.name());
        map.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
        // A second QUEUED for the same key repeats the status and must not be heard; the combined
        // size-and-status call still reports DOWNLOADING.
        map.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
        map.setItemStatusAndSize("k", 10, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("QUEUED", "DOWNLOADING"), heard);
    }
}
