/*
 * Tests of AudioCacheService under Robolectric against a real HttpServer on loopback. serve()
 * starts the server before each test. It answers every path with "song at " + path, uses text/html
 * for paths ending in .html and audio/mpeg otherwise, returns 404 for paths containing "missing",
 * and remembers the request's Accept header. Host starts the service and delivers intents, and its
 * broadcasts list is what count() and host.last() inspect. The tests cover downloading and its
 * failures, downloads that outlive a cache switch, deletion, conditional saving, loading, merging
 * an old cache file, status broadcasts, capacity eviction, and an offline case.
 */
package com.fenvator.laguinkachristiemp3offline;

import static com.fenvator.laguinkachristiemp3offline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenvator.laguinkachristiemp3offline.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.fenvator.laguinkachristiemp3offline.extra.";
    /**
     * Host records these eight actions; BROADCAST_CANCELLED is not among them.
     */
    private final Host host = new Host(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_LOADED,
            BROADCAST_SAVED, BROADCAST_STATUS_CHANGE, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR);
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the most recent request only.
     */
    private String accept;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = ("song at " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body length is sent up front, so the response carries a fixed Content-Length
            // even with a 404.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // base ends in a slash so tests can append file names directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private Intent command(String action, String url) {
        return new Intent(host.app, AudioCacheService.class).setAction(action).putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Counts every matching broadcast recorded since the test began, not only new ones.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : host.broadcasts) if (intent.getAction().equals(action)) count++;
        return count;
    }

    @Test
    public void downloadsASongIntoTheCacheAndSavesTheCache() throws IOException {
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs.dat", false);
        String url = base + "song1.mp3";
        // The immutable PendingIntent with AUTOPLAY is expected to be sent when the download
        // completes; the test checks it is the application's first broadcast.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(command(ACTION_DOWNLOAD, url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertEquals(url, host.last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(url), host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("song at /song1.mp3", read(new File(service.getItemPath(url))));
        assertEquals("audio/*", accept);
        assertTrue(service.isItemCached(url));
        assertEquals(ItemStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The URL followed by a tab in songs.dat shows the cache was saved after the download,
        // without an explicit save command.
        assertTrue(read(host.app.getFileStreamPath("songs.dat")).contains(url + "\t"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URL broadcasts ALREADY_IN_CACHE instead of downloading
        // again.
        host.start(command(ACTION_DOWNLOAD, url));
        assertEquals(url, host.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "FROM_URI"));
        // An empty URL is refused with false, and the service stays out of the foreground.
        assertFalse(service.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndAsErrorsAndLeaveNoFile() {
        AudioCacheService service = host.startCacheService();
        // Two failure routes: a 404 status, and a 200 response whose content type is text/html.
        for (String name : new String[] { "missing.mp3", "page.html" }) {
            String url = base + name;
            // download returns true because the download starts; the failure only shows up after
            // host.run().
            assertTrue(service.download(url, false, false, null));
            host.run();
            assertEquals(ItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        assertEquals(2, count(BROADCAST_ERROR));
        // The FILE extra of the html failure names the content type that was refused.
        assertTrue(host.last(BROADCAST_ERROR).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(0, count(BROADCAST_DOWNLOADED));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileUpdatesThatFile() throws IOException {
        AudioCacheService service = host.startCacheService();
        // The download starts while a.dat is current, and the switch to b.dat happens before it
        // finishes. The finished item lands in a.dat's file and cache, not in the cache now
        // loaded.
        service.switchCache("a.dat", false);
        String url = base + "song2.mp3";
        service.download(url, false, false, null);
        service.switchCache("b.dat", false);
        host.run();

        assertTrue(read(host.app.getFileStreamPath("a.dat")).contains(url + "\t"));
        assertTrue(AudioCacheService.getCache("a.dat").isItemCached(url));
        assertFalse(service.hasLoadedItem(url));
        // The reported path equals service.getItemPath(url) even though the item belongs to the
        // other cache.
        assertEquals(service.getItemPath(url), host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deletesACachedSongOrReportsWhyNot() {
        AudioCacheService service = host.startCacheService();
        String url = base + "song3.mp3";
        service.download(url, false, false, null);
        host.run();
        String path = service.getItemPath(url);
        host.start(command(ACTION_DELETE, url));

        assertEquals(path, host.last(BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        // After deletion the item stays loaded and returns to READY, but it is no longer cached.
        assertTrue(service.hasLoadedItem(url));
        assertEquals(ItemStatus.READY, service.getItem(url).status);

        // A folder that is not empty can't be deleted.
        String stuck = base + "stuck.mp3";
        File folder = new File(service.getItemPath(stuck));
        assertTrue(new File(folder, "inside").mkdirs());
        service.setItemEnabled(stuck, true);
        // deleteItem accepts the request. The failure then arrives as an ERROR broadcast naming
        // the folder, and the item stays cached.
        assertTrue(service.deleteItem(stuck));
        host.run();
        assertEquals("Unable to delete file " + folder.getPath(), host.last(BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached(stuck));
    }

    /**
     * Replaces NetworkChecker.isAvailable with false. The instrumentedPackages setting lets
     * Robolectric apply the shadow to the app's own class.
     */
    @Implements(NetworkChecker.class)
    public static class ShadowOfflineNetworkChecker {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowOfflineNetworkChecker.class, instrumentedPackages = "com.fenvator.laguinkachristiemp3offline")
    public void offlineNoDownloadStartsButACachedSongIsDeleted() throws IOException {
        AudioCacheService service = host.startCacheService();
        // Offline, download refuses at once and posts no foreground notification.
        assertFalse(service.download(base + "song7.mp3", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());

        String url = base + "song8.mp3";
        service.setItemEnabled(url, true);
        File file = new File(service.getItemPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        // Deleting does not depend on the network, so a cached file is still removed offline.
        assertTrue(service.deleteItem(url));
        host.run();
        assertFalse(file.exists());
        assertEquals(file.getPath(), host.last(BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savesTheCacheAndOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = host.startCacheService();
        String url = base + "song4.mp3";
        service.setItemStatus(url, ItemStatus.QUEUED);
        Intent save = new Intent(host.app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "saved.dat");
        host.start(save);
        File file = host.app.getFileStreamPath("saved.dat");
        assertEquals("saved.dat", host.last(BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(read(file).contains(url + "\t"));

        assertTrue(file.delete());
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        assertFalse(file.exists());
        // The 2 ms pause puts the following status change in a later millisecond than the previous
        // save. After it, ONLY_IF_CHANGED writes the file again, whereas just before, with no
        // change, nothing was written.
        Thread.sleep(2);
        service.setItemStatus(url, ItemStatus.READY);
        host.start(save);
        assertTrue(file.exists());
    }

    @Test
    public void switchesToAndLoadsCacheFiles() throws IOException {
        String url = base + "song5.mp3";
        // Line layout as the tests use it: URL, path, an empty field, size 10, status DOWNLOADED,
        // enabled true, separated by tabs.
        Files.write(host.app.getFileStreamPath("songs.dat").toPath(), (url + "\t/x/song5.mp3\t\t10\tDOWNLOADED\ttrue\n").getBytes());
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs.dat", false);
        host.run();
        assertEquals("songs.dat", host.last(BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(url));

        // The file now holds only added.mp3. Because url stays cached after ACTION_LOAD_CACHE,
        // loading adds to the map in memory rather than replacing it.
        Files.write(host.app.getFileStreamPath("songs.dat").toPath(), (base + "added.mp3\t/x/added.mp3\t\t10\tDOWNLOADED\ttrue\n").getBytes());
        host.start(new Intent(host.app, AudioCacheService.class).setAction(ACTION_LOAD_CACHE));
        assertTrue(service.isItemCached(base + "added.mp3"));
        assertTrue(service.isItemCached(url));
        assertEquals(2, count(BROADCAST_LOADED));

        // A missing file and an unparsable one each produce one ERROR broadcast, for two in total.
        service.switchCache("none.dat", false);
        host.run();
        assertEquals(1, count(BROADCAST_ERROR));
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "not a cache\n".getBytes());
        service.switchCache("bad.dat", false);
        host.run();
        assertEquals(2, count(BROADCAST_ERROR));
    }

    @Test
    public void mergesAnOldCacheFileIntoTheCurrentOneAndDeletesIt() throws IOException {
        String old = base + "old.mp3";
        File file = host.app.getFileStreamPath("old.dat");
        Files.write(file.toPath(), (old + "\t/x/old.mp3\t\t10\tDOWNLOADED\ttrue\n").getBytes());
        AudioCacheService service = host.startCacheService();
        service.switchCache("current.dat", false);
        service.setItemStatus(base + "new.mp3", ItemStatus.QUEUED);
        // AudioCacheLoader gets old.dat with MERGE_AND_DELETE. Its entries join the current cache,
        // which keeps new.mp3 and stays registered as current.dat. old.dat gets no cache of its
        // own and its file is deleted. The notfound_old.dat preference is then set to true.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old.dat", host.last(BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(old));
        assertTrue(service.hasLoadedItem(base + "new.mp3"));
        assertSame(service.cache, AudioCacheService.getCache("current.dat"));
        assertNull(AudioCacheService.getCache("old.dat"));
        assertFalse(file.exists());
        assertTrue(host.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("notfound_old.dat", false));
    }

    @Test
    public void boundClientsSetItemsAndHearEachStatusChange() {
        AudioCacheService service = host.startCacheService();
        String url = base + "song6.mp3";
        service.setItemSizeAndStatus(url, 5, ItemStatus.QUEUED);
        host.run();
        // Changes made directly on the bound service also broadcast STATUS_CHANGE, carrying the
        // status name and the URL.
        Intent change = host.last(BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(5, service.getItem(url).size);
        // The item path is the URL's file name under getCachePath(), here song6.mp3.
        assertEquals(new File(service.getCachePath(), "song6.mp3").getPath(), service.getItemPath(url));
        assertFalse(service.isItemCached(url));
        service.setItemEnabled(url, true);
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void deletesTheOldestSongsFilePastCapacity() throws IOException {
        AudioCacheService service = host.startCacheService();
        String oldest = base + "oldest.mp3";
        service.setItemStatus(oldest, ItemStatus.DOWNLOADED);
        File file = new File(service.getItemPath(oldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        // After oldest, DEFAULT_CACHE_SIZE more items push the map one item past capacity. oldest
        // is evicted: its file is removed, it is no longer loaded, and DELETED names its URL.
        for (int i = 0; i < DEFAULT_CACHE_SIZE; i++) service.setItemStatus(base + i + ".mp3", ItemStatus.QUEUED);
        host.run();

        assertFalse(file.exists());
        assertFalse(service.hasLoadedItem(oldest));
        assertEquals(oldest, host.last(BROADCAST_DELETED).getStringExtra(EXTRA + "FROM_URI"));
    }
}
