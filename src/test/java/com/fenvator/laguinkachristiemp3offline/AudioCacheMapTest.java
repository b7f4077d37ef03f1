/*
 * Unit tests for AudioCacheMap, run under Robolectric. Each map built by map() reports into two
 * shared lists: deletion callbacks as "url success" and status changes as "url status". Tests
 * therefore check order and content by comparing each list's toString. The cases cover item
 * creation and the cached flag, merging, eviction past capacity including a failed delete, and the
 * tab-separated file form with a line it rejects.
 */
package com.fenvator.laguinkachristiemp3offline;

import static org.junit.Assert.*;

import com.fenvator.laguinkachristiemp3offline.CacheItem.ItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> changes = new ArrayList<String>();
    private final List<String> deletions = new ArrayList<String>();

    /**
     * The capacity argument sets how many items the map keeps before evicting. JUnit makes a fresh
     * test instance for each method, so the lists start empty in every test.
     */
    private AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, (url, path, success) -> deletions.add(url + " " + success));
        map.statusListener = (url, status) -> changes.add(url + " " + status);
        return map;
    }

    /**
     * Writes a one-byte file at the item's path and creates its parent folders, so eviction has a
     * real file to remove.
     */
    private File songFile(AudioCacheMap map, String url) throws IOException {
        File file = new File(map.getItemPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        return file;
    }

    @Test
    public void statusCreatesTheItemAndOnlyEnabledItemsCountAsCached() {
        AudioCacheMap map = map(10);
        // An unseen URL still gets a READY item from getItem, but the map does not count it as
        // loaded.
        assertSame(ItemStatus.READY, map.getItem("http://h/a.mp3").status);
        assertFalse(map.hasLoadedItem("http://h/a.mp3"));

        // Setting a status makes the item loaded, fires the listener once and fills its path. It
        // counts as cached only after it is enabled.
        map.setItemStatus("http://h/a.mp3", ItemStatus.QUEUED);
        assertEquals("[http://h/a.mp3 QUEUED]", changes.toString());
        assertEquals(map.getItemPath("http://h/a.mp3"), map.getItem("http://h/a.mp3").path);
        assertTrue(map.hasLoadedItem("http://h/a.mp3"));
        assertFalse(map.isItemCached("http://h/a.mp3"));
        map.setItemEnabled("http://h/a.mp3", true);
        assertTrue(map.isItemCached("http://h/a.mp3"));
    }

    @Test
    public void mergedEntriesOfTheOtherMapWin() {
        AudioCacheMap loaded = map(10);
        loaded.setItemStatus("http://h/a.mp3", ItemStatus.READY);
        loaded.setItemStatus("http://h/b.mp3", ItemStatus.READY);
        AudioCacheMap edits = map(10);
        edits.setItemStatus("http://h/b.mp3", ItemStatus.DOWNLOADED);

        // b takes DOWNLOADED from edits, while a, absent from edits, keeps READY.
        loaded.mergeFrom(edits);
        assertSame(ItemStatus.READY, loaded.getItem("http://h/a.mp3").status);
        assertSame(ItemStatus.DOWNLOADED, loaded.getItem("http://h/b.mp3").status);
    }

    @Test
    public void pastCapacityTheOldestFileIsDeletedAndReported() throws IOException {
        // Trace with capacity 2: adding c makes three items, so a is evicted and its file is
        // deleted (true). Adding d evicts b, whose path is a non-empty folder, so the delete fails
        // and is reported as false.
        AudioCacheMap map = map(2);
        map.setItemStatus("http://h/a.mp3", ItemStatus.DOWNLOADED);
        File a = songFile(map, "http://h/a.mp3");
        map.setItemStatus("http://h/b.mp3", ItemStatus.DOWNLOADED);
        new File(map.getItemPath("http://h/b.mp3"), "inside").mkdirs();
        map.setItemStatus("http://h/c.mp3", ItemStatus.QUEUED);
        assertFalse(a.exists());
        assertFalse(map.hasLoadedItem("http://h/a.mp3"));
        map.setItemStatus("http://h/d.mp3", ItemStatus.QUEUED);
        // b's path is a folder that is not empty: it stays, and the failure is reported.
        assertEquals("[http://h/a.mp3 true, http://h/b.mp3 false]", deletions.toString());

        File e = songFile(map, "http://h/e.mp3");
        // EMPTY neither keeps the item nor deletes the existing file at e's path.
        AudioCacheMap.EMPTY.setItemStatus("http://h/e.mp3", ItemStatus.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.hasLoadedItem("http://h/e.mp3"));
        assertTrue(e.exists());
    }

    @Test
    public void fileFormRoundTripsAndRefusesOtherLines() throws IOException {
        AudioCacheMap map = map(10);
        // a gets a size, the enabled flag and a temp path, and b gets ERROR, so every field
        // survives the write and read below.
        map.setItemSizeAndStatus("http://h/a.mp3", 42, ItemStatus.DOWNLOADED);
        map.setItemEnabled("http://h/a.mp3", true);
        map.setItemTempPath("http://h/a.mp3", map.generateTempPath("http://h/a.mp3"));
        map.setItemStatus("http://h/b.mp3", ItemStatus.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = map(10);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://h/a.mp3");
        assertEquals(42, a.size);
        assertTrue(read.isItemCached("http://h/a.mp3"));
        assertEquals(map.getItemPath("http://h/a.mp3"), a.path);
        // The temp path from generateTempPath is the item path plus ".part".
        assertEquals(map.getItemPath("http://h/a.mp3") + ".part", read.getItemTempPath("http://h/a.mp3"));
        assertSame(ItemStatus.ERROR, read.getItem("http://h/b.mp3").status);

        try {
            // The fourth field, a number in valid lines, is "big" here, so read must throw an
            // IOException.
            read.read(new ByteArrayInputStream("http://h/c.mp3\tpath\t\tbig\tREADY\ttrue\n".getBytes()));
            fail();
        }
        catch (IOException expected) {
        }
    }
}
