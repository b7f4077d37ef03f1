/*
 * Drives PlaylistManager by starting it through Host with action intents and extras keyed under
 * EXTRA. Results are read from the recorded broadcasts of five actions, from the manager's current
 * playlist and from its stored status. The save helper writes the shared one-track playlist to a
 * file by making it current only for the SAVE call, so later loads begin with no current playlist.
 * Before each test, neither PlaylistManager nor AudioService holds a playlist.
 */
package com.fenvator.laguinkachristiemp3offline;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the tests set or read; the key's name is appended to it.
     */
    static final String EXTRA = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.";
    static final String BROADCAST = "com.fenvator.laguinkachristiemp3offline.Audioplayer_1600130169_4cc9d6f10d.PlaylistManager.broadcast.";
    /**
     * Host records only broadcasts of these five actions, so host.last finds the latest of each
     * and host.broadcasts counts only these.
     */
    private final Host host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    /**
     * Built once per test instance: id p1, title Songs, and one track with file a.mp3, title A and
     * description first.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("p1", "Songs")
            .expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "first" }, new String[] { "audio" }).build();

    @Before
    public void noPlaylist() {
        // The current playlist is held statically, so it is cleared before each test; the author
        // is set again because tests check that it survives a save and load.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        playlist.author = "Author";
    }

    /**
     * Action names are the manager's prefix, then "action.", then the name, for example
     * action.SAVE; a null filename still adds the extra, with a null value.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action, null, host.app,
                PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Points the expansion at the app's playlist array resources and asks for a save once it
        // is done, so one intent both expands and writes the file.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    private String lastStatus(String broadcast) {
        return host.last(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private void save(String filename) {
        // The playlist is current only while SAVE runs and is cleared after, so a following load
        // must set it from the file.
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE", filename));
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadsAPlaylistFile() {
        save("list.json");
        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));

        Intent loaded = host.last(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertSame(AudioService.playlist, current);
        assertEquals("Author", current.author);
        assertEquals("first", current.tracks.get(0).description);
        assertSame(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadEndsAsNotFoundStaleOrErrorLoading() throws Exception {
        host.start(PlaylistManager.createLoadIntent(host.app, "none.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        save("list.json");
        // Sleeping 10 ms makes the saved file older than the 5 ms MAX_AGE_MILLISECS given below,
        // so the load ends as STALE instead of loading.
        Thread.sleep(10);
        host.start(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "{ not json".getBytes());
        host.start(PlaylistManager.createLoadIntent(host.app, "bad.json"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename fails differently: the status arrives in an ERROR broadcast rather
        // than PLAYLIST_NOT_LOADED, and no playlist is set.
        host.start(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheCurrentPlaylistFromArraysAndSavesIt() {
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(expand("expanded.json"));

        assertEquals("p1", host.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        assertEquals("Track 3", expanded.tracks.get(2).title);
        assertEquals("Songs", expanded.title);
        assertEquals("Author", expanded.author);
        assertEquals("expanded.json", host.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        // With no current playlist there is nothing to expand, so the same intent now ends as
        // ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(expand("expanded.json"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void savesTheCurrentPlaylistOrEndsAsErrorSaving() {
        host.start(intent("SAVE", "saved.json"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE", null));
        // The null-filename save adds exactly one broadcast to the first save's ERROR, and the
        // stored status stays ERROR_SAVING.
        assertEquals(2, host.broadcasts.size());
        assertSame(PlaylistStatus.ERROR_SAVING, status());

        host.start(intent("SAVE", "saved.json"));
        assertEquals("saved.json", host.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelCutsLoadsAndExpansionsShort() {
        save("list.json");
        PlaylistManager.setCurrentPlaylist(playlist);
        // CANCEL is sent before the load and the expansion, yet both still end as cancelled, so
        // the cancel outlasts its own call; the current playlist is left as it was.
        host.start(intent("CANCEL", null));
        host.start(PlaylistManager.createLoadIntent(host.app, "list.json"));
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        host.start(expand("expanded.json"));
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        assertSame(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(playlist, PlaylistManager.getCurrentPlaylist());

        // An expansion cut short by cancel() still answers isRunning, which the manager reads as cancelled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "More");
        expander.cancel();
        assertTrue(expander.expand(new String[] { "b.mp3" }, new String[] { "B" }, new String[] { "" }, new String[] { "" }).isRunning());
    }

    @Test
    public void storedStatusIsUnknownUntilTheManagerWorks() {
        // Nothing has run in this test yet, so the stored status is UNKNOWN; after one save it
        // reads SAVED and none of the busy checks reports true.
        assertSame(PlaylistStatus.UNKNOWN, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        save("list.json");
        assertSame(PlaylistStatus.SAVED, status());
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
        assertFalse(PlaylistManager.isExpanding(host.app));
    }
}
