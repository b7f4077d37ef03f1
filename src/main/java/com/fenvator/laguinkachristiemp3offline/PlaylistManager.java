/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from other components without holding the service. The
 * static currentPlaylist is the shared hand-off: a successful load or expansion stores its result
 * there, expansion takes its source from it, and a plain save writes it out. A cancel intent is
 * handled in onStartCommand, on the main thread, where it flags the running loader or expander and
 * stops the service.
 */
package com.fenvator.laguinkachristiemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, and getActionPrefix hands it to other code so
     * it can build or match these actions.
     */
    private static final String ACTION_PREFIX =
            "com.fenvator.laguinkachristiemp3offline.Audioplayer_1600130169_4cc9d6f10d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL_OPERATIONS =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * FILENAME is read from incoming intents and also put on outgoing broadcasts, as are STATUS
     * and PLAYLIST_ID; the four resource-id extras and SAVE_AFTER_EXPANDING are read only by the
     * expand action.
     */
    private static final String EXTRA_PARAM_FILENAME = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_STATUS = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.fenvator.laguinkachristiemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String BROADCAST_PARAM_PREFIX =
            "com.fenvator.laguinkachristiemp3offline.Audioplayer_1600130169_4cc9d6f10d.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PARAM_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PARAM_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PARAM_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PARAM_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PARAM_PREFIX + "ERROR";
    /**
     * Volatile because the worker thread writes it while broadcasts read its name; setStatus keeps
     * it and the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * setStatus stores the status name under this preferences file and key, and getStatus reads
     * back the same pair.
     */
    private static final String STATUS_PREF = "com.fenvator.laguinkachristiemp3offline.Audioplayer_1600130169_4cc9d6f10d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
     * which cancel them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent; it is checked before load results are broadcast and before
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance and other components can reach it
     * between intents.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * is above 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
        return intent;
    }

    public PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, because
        // savePlaylist reuses the playlistLoader field for saving and that write should not be cut
        // short.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra, the limit is 86400000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and yields ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Results are broadcast only when nothing was cancelled, the loader has
                    // finished (loaded or failed) and no expander is running; otherwise the load
                    // counts as CANCELLED_LOADING. A null result from a stale, missing or
                    // unreadable file goes out as PLAYLIST_NOT_LOADED, carrying the status
                    // loadPlaylist set.
                    if (!cancelled && (playlistLoader == null || playlistLoader.isLoaded() ||
                            playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) &&
                            (playlistExpander == null || !playlistExpander.isRunning())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // A missing resource-id extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // An empty filename turns saving off; a null one gets past this check, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel received before expansion starts ends the intent here with the
                    // source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the metadata of the current playlist, and expand
                            // builds a new playlist from the four arrays, which are read as
                            // parallel lists.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = current.author;
                                playlistExpander.description = current.description;
                                playlistExpander.artwork = current.artwork;
                                playlistExpander.category = current.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // An expander still marked running after expand returns is reported as
                    // cancelled, and nothing reaches AudioService.
                    if (playlistExpander != null && playlistExpander.isRunning()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving comes after the expanded broadcast, so a failed save sends a
                        // separate error broadcast and moves the status on from EXPANDED to
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist, no resources, or the expansion built
                // nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL_OPERATIONS.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while an earlier intent is still being handled. The cancel intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        if (intent != null &&
                ACTION_CANCEL_OPERATIONS.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus resultingStatus;
            try {
                // The time is taken before loading, so the age is measured from when this load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isLoaded() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long age = now - playlistLoader.loadedAt;
                    // A negative age, meaning loadedAt lies after now, counts as stale too.
                    // Example: with maxAge 86400000 and loadedAt 90000000 ms before now, age
                    // 90000000 exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the broadcast helper stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                resultingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultingStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(resultingStatus);
        }

        return playlist;
    }

    /**
     * Both the in-memory and persisted status are always updated together, so broadcasts and
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onDestroy find it, and the SAVING
            // status keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a later getStatus from
                // another component sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise it gives the last status set by any
     * service instance, even one that has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Read from the persisted status, so it can be asked while the service is busy or after it has
     * finished.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components choose which playlist a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Storing the playlist in currentPlaylist is a side effect of this broadcast, and a null
     * playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading gave nothing, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Only the playlist id is sent; receivers get the playlist itself through getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included, but the filename and id only when not null; load errors
     * pass a filename and expand errors a playlist id, so receivers must allow for either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
