/*
 * Checks the cache map on its own, at a capacity of two. An evicted item loses its saved file and
 * is reported to the removal callback. Listeners hear only real state changes, and a merge never
 * overwrites an entry the map already has.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> told = new ArrayList<>();
    /**
     * The callback records each removal as "key success", so the order of evictions can be read
     * from one string.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add(key + " " + success));

    /**
     * Makes an item look like a finished download: an empty file at the path the map generates,
     * with that path recorded and the saved flag set.
     */
    private File saved(AudioCacheMap map, String key) throws Exception {
        File file = new File(map.generateCachePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setItemPath(key, file.getPath());
        map.setItemFlag(key, true);
        return file;
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File a = saved(map, "a");
        File b = saved(map, "b");
        // Reading a makes it the most recently used, so adding c pushes b out instead.
        map.getCacheItem("a");
        saved(map, "c");
        assertFalse(map.isInCache("b"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals("[b true]", told.toString());

        // The map now holds a and c, so d evicts a and e then evicts c, each with its file.
        map.setItemState("d", CacheItem.CacheState.QUEUED);
        map.setItemState("e", CacheItem.CacheState.QUEUED);
        assertFalse(map.isInCache("a"));
        assertFalse(a.exists());
        // An item with no saved file is dropped without a word.
        map.setItemState("f", CacheItem.CacheState.QUEUED);
        assertFalse(map.isInCache("d"));
        assertEquals("[b true, a true, c true]", told.toString());
    }

    @Test
    public void toldOfStateChangesOnly() {
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setItemState("a", CacheItem.CacheState.QUEUED);
        map.setItemState("a", CacheItem.CacheState.QUEUED);
        map.setItemNumberAndState("a", 3, CacheItem.CacheState.DOWNLOADING);
        map.setItemFlag("a", true);
        assertEquals("[a QUEUED, a DOWNLOADING]", changes.toString());
        assertEquals(3, map.getCacheItem("a").number);
        // Setting only the flag gives no path, so the file path reads back empty.
        assertEquals("", map.getCacheFilePath("a"));
    }

    @Test
    public void mergeAddsOnlyTheKeysItLacks() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemState("a", CacheItem.CacheState.ERROR);
        other.setItemState("b", CacheItem.CacheState.DOWNLOADED);
        map.setItemState("a", CacheItem.CacheState.QUEUED);
        // The merge keeps a as QUEUED and takes only b from the other map.
        map.merge(other);
        assertEquals(CacheItem.CacheState.QUEUED, map.getItemState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItemState("b"));
    }
}
