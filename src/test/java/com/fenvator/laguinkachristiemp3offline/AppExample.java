/*
 * Drives the app end to end under Robolectric and prints, between labelled steps, each broadcast
 * that Host has recorded since the last print. The single test starts and binds the cache service,
 * downloads each URL from the urls system property, then saves, deletes the first URL and reloads.
 * Next it has the playlist manager expand the resource arrays into playlist.json and load that
 * file back. Last, it lays out a two-column grid in a landscape configuration. Because step()
 * flushes broadcasts before printing its label, the broadcasts from one action appear just above
 * the label of the following step.
 */
package com.fenvator.laguinkachristiemp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TreeSet;

/**
 * The app's start, with Robolectric as Android: run with -Dtest=AppExample -Durls=URL,URL (songs
 * on an HTTP server of this machine). It prints each local broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Prefix of the cache service's extras; keys such as EXTRA + "FROM_URI" must match it exactly.
     */
    static final String EXTRA = "com.fenvator.laguinkachristiemp3offline.extra.";
    static final String PLAYLIST_EXTRA = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.";
    static final String PLAYLIST = PlaylistManager.getActionPrefix();
    /**
     * Host receives every cache service broadcast action plus five playlist manager ones; step()
     * reads whatever Host gathers in its broadcasts list.
     */
    private final Host host = new Host(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            AudioCacheService.BROADCAST_ERROR, PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST + "broadcast.PLAYLIST_SAVED", PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.ERROR");
    /**
     * Index of the next broadcast to print. It only grows, so each broadcast is printed once even
     * though step() runs many times.
     */
    private int printed;

    private void step(String what) {
        for (; printed < host.broadcasts.size(); printed++) {
            Intent intent = host.broadcasts.get(printed);
            // Only the text after the last dot is kept, so an action ending in
            // "broadcast.PLAYLIST_SAVED" prints as "PLAYLIST_SAVED".
            StringBuilder line = new StringBuilder("  ").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            // A TreeSet sorts the keys so output order is stable. An intent without extras gets an
            // empty set instead of failing on null. Each key is shortened the same way, e.g. EXTRA
            // + "FROM_URI" prints as FROM_URI=...
            for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        System.out.println(what);
    }

    private Intent cache(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    private Intent playlist(String action) {
        // Every playlist command names playlist.json through the FILENAME extra, so EXPAND saves
        // to the same file the later load reads.
        return new Intent(PLAYLIST + "action." + action, null, host.app, PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", "playlist.json");
    }

    @Test
    @Config(qualifiers = "land")
    public void run() {
        // With no urls property, "".split(",") yields one empty string, so the loop still runs
        // once with "" and urls[0] exists.
        String[] urls = System.getProperty("urls", "").split(",");
        step("AudioCacheService: start, bind, switch to songs.dat");
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs.dat", false);
        host.run();
        for (String url : urls) {
            step("download " + url);
            host.start(cache(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", url));
            // Shows the cache's view of the item as soon as the start call has returned.
            step("  cached: " + service.isItemCached(url) + " at " + service.getItemPath(url));
        }
        step("save the cache");
        host.start(cache(AudioCacheService.ACTION_SAVE_CACHE));
        step("delete " + urls[0]);
        host.start(cache(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", urls[0]));
        step("load the cache again");
        host.start(cache(AudioCacheService.ACTION_LOAD_CACHE));

        step("playlist manager: expand the shipped arrays and save playlist.json");
        // A playlist expanded from four empty arrays is installed as the current one before the
        // EXPAND command is sent.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", "Songs")
                .expand(new String[0], new String[0], new String[0], new String[0]).build());
        // The four array resource IDs feed the expansion, and SAVE_AFTER_EXPANDING makes the
        // manager write the result to playlist.json.
        host.start(playlist("EXPAND").putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
        step("load playlist.json back");
        host.start(PlaylistManager.createLoadIntent(host.app, "playlist.json"));
        // The status and track count printed here show whether the save-and-load round trip
        // worked.
        step("status " + PlaylistManager.getStatus(host.app) + ", tracks "
                + PlaylistManager.getCurrentPlaylist().tracks.size());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // Idling the main looper lets the layout pass run before getSpanCount is read. Under the
        // "land" qualifier the printed count shows what the manager chose for the two columns
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        step("grid of 2 columns asked for, laid out in landscape: " + manager.getSpanCount() + " columns");
    }
}
