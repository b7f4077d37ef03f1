/*
 * Runs an Android service that owns the audio cache map in use, starts downloads, deletions, saves
 * and loads of cache files, and turns the results of those jobs into its own local broadcasts.
 * Commands arrive through onStartCommand intents or through direct calls from clients bound via
 * ServiceBinder. The work itself goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater by intent, and four inner receivers registered in onCreate apply their result
 * broadcasts to the current map. The shared state is the current map and its file name, one
 * loading name, one saving name and one queued name, a set of pending download URLs with a counter
 * that keeps the service in the foreground, and change and save timestamps that decide whether a
 * save is due. onCreate must run before any handler, because it creates the broadcaster that every
 * broadcast goes through.
 */
package com.fenvator.laguinkachristiemp3offline;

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

import com.fenvator.laguinkachristiemp3offline.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Handles the outcome of a save started by startSaver. Only a result for the name held in
     * savingFilename is applied, so a result for any other name changes nothing. Every applied
     * outcome clears savingFilename and then starts a queued load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the time the save started clears hasUnsavedChanges until the next
                    // status change. For example, a change at 1000 ms and a save started at 1500 ms
                    // leave nothing unsaved, and a change at 1600 ms, even during the save, makes
                    // one again.
                    lastSaveTime = savingStartTime;
                    // Re-sends the saver's result under the service's own BROADCAST_SAVED action
                    // and keeps the file name extra, so listeners see only AudioCache actions.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    // Clearing the name lets startSaver accept that name again, because it refuses
                    // a name equal to savingFilename.
                    savingFilename = "";
                    // A queued load starts only after the save has finished one way or another, so
                    // a load never overlaps a save here.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A LOADED result either merges a loaded file into the
     * live map and then deletes that file (MERGE_AND_DELETE), or installs the loaded map when it
     * belongs to the current file name. FILE_NOT_FOUND, CANCELLED and ERROR only clear or report
     * the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the map registered under the loaded name becomes the live map.
                    // The current map's entries are merged into it, the loaded file is deleted and
                    // flagged as not found, and its registry entry is dropped.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean handled = false;
                        // The current name is excluded because this branch deletes the file of the
                        // name it merges. Merging the current file would delete the live cache's
                        // own file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // The adopted map gets this service's listeners, so its later
                                // status changes and deletions reach this service's broadcasts.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // The merge is skipped when both references point to the same map
                                // or when no live map exists. In either case nothing needs to be
                                // carried over.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                // The merged map now stands under the current name in the
                                // registry, while the entry for the merged name is removed a few
                                // steps below.
                                registerCache(currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The deletion runs in the background and
                                // its result is not checked.
                                File file = getFileStreamPath(filename);
                                final String savedPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                                        // the result of deleting the merged file is ignored
                                        @Override
                                        public final void onDeleteComplete(boolean success) {

                                        }
                                    });
                                    deleter.execute(savedPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cachesByName != null)
                                    cachesByName.remove(filename);
                                handled = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged contents count as unsaved, so
                        // the next saveIfChanged writes them under the current name. When no map
                        // was registered under the loaded name, nothing changes and no LOADED
                        // broadcast is sent.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // switchCache with mergeChanges true folds the in-memory map into the
                        // loaded one, so edits made while the load ran are not lost.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The name is cleared only after switchCache has run. While it still
                        // equals the name, startLoader refuses another load of that name,
                        // including one requested from inside switchCache.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and, unlike a missing file, sets no
                // not-found flag.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so registrations survive beyond one service instance. The map is created on first
     * use by registerCache and stays null until then, which getCache tolerates.
     */
    private static Map<String, AudioCacheMap> cachesByName; // caches registered by file name
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * When set, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheListener.CacheStatusCallback externalListener;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The three timestamps are System.currentTimeMillis values. hasUnsavedChanges compares
     * lastChangeTime with lastSaveTime, and the saver receiver copies savingStartTime into
     * lastSaveTime once a save completes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Number of downloads started through showForegroundNotification that have not yet ended. The
     * service stays in the foreground while it is above zero, and every decrement clamps it at
     * zero.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The set is created lazily and set back to null whenever it
     * empties, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates rewrite the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Actions that onStartCommand understands. START and SET_ITEM are accepted but do nothing.
     */
    public static final String ACTION_START = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fenvator.laguinkachristiemp3offline.AudioCache.action.SET_ITEM";

    /**
     * Actions this service sends through LocalBroadcastManager, always with CATEGORY_DEFAULT, so
     * they reach only receivers inside this app process.
     */
    public static final String BROADCAST_DOWNLOADING = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.fenvator.laguinkachristiemp3offline.AudioCache.broadcast.ERROR";

    /**
     * Preferences file written by markNotFound, holding one key per merged name: PREFIX_NOT_FOUND
     * followed by the file name.
     */
    public static final String PREF_NAME = "AudioCacheService";
    public static final String PREFIX_NOT_FOUND = "notfound_";

    /**
     * Created in onCreate. Every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file the live map belongs to. It stays empty until switchCache sets it and
     * serves as the default name for save and load commands.
     */
    String currentFilename = "";
    /**
     * Name of the single load in flight, or empty. startLoader refuses to start the same name
     * twice.
     */
    private String loadingFilename;
    /**
     * Name of a load to start once the running save ends. Each place that starts or finishes that
     * load clears it.
     */
    private String queuedFilename = "";

    /**
     * Name of the single save in flight, or empty. The saver receiver ignores results for any
     * other name.
     */
    private String savingFilename;

    /**
     * Given to every map this service adopts. A successful deletion becomes a DELETED broadcast,
     * and a failed one becomes an error broadcast whose message is built from the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created when the service object is built, so the accessors work even before onCreate.
     * onDestroy sets it to null, which is why every accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener); // cache currently in use

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder around this instance, so they call the public
        // methods directly rather than sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind again, when clients bind
        // after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before any receiver below registers with it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel. The id "audio_cache" must match the id
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the shared EMPTY map is replaced with a fresh one, so the live map is
        // always a real map that can hold status changes.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy sets
        // the field back to null. This keeps each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save marked as running, so the first startSaver call is not
                // refused.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result can arrive after the map is dropped.
     * Unregistering the saver also clears savingFilename, so the saveIfChanged call that follows
     * is not refused.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while the live map is still set. startSaver registers that map in the static
        // registry, so the saver can still reach it after the field is nulled below.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. The service returns START_NOT_STICKY, so Android does not
     * restart it with an empty intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
            // An empty name falls back to the current file name. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
            // Uses the same fallback as the save command. startLoader ignores the request if the
            // name is still empty or already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            startLoader(filename);

        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Reads the download options from the intent and passes them straight to download,
            // whose boolean result is not used here.
            String url = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Saves the live map under the current file name. Nothing happens when the name is empty or
     * when that name is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * For example, a change at 2000 ms and a completed save that started at 1800 ms give true. A
     * save that started at 2100 ms gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Attached to every map this service adopts. Each item status change marks the cache as
     * unsaved, is broadcast, and is forwarded to externalListener.
     */
    private CacheListener.CacheStatusCallback statusListener = new CacheListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.ItemStatus itemStatus) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(url, itemStatus);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(url, itemStatus);
            }
        }
    };

    /**
     * Built lazily as an ongoing notification that alerts only once and shows no time, with the
     * download icon, on the "audio_cache" channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URL that is already pending leaves the set
     * unchanged.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * Reads the field once into a local. A null set, a null name or an absent name all give false.
     */
    final boolean isPending(String filename) {
        boolean retval = false;
        Set<String> pending = pendingDownloads;
        if (pending != null && filename != null && pending.contains(filename)) retval = true;
        return retval;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every delegate below forwards to the live map. When that map is null, as after onDestroy, it
     * does nothing or returns an empty string or false.
     */
    public final String getCachePath() {
        String path = "";
        if (cache != null) {
            path = cache.getCacheDirectory();
        }
        return path;
    }

    public final void setItemStatus(String filename, ItemStatus status) {
        if (cache != null) cache.setItemStatus(filename, status);
    }

    public final boolean isItemCached(String filename) {
        boolean cached = false;
        if (cache != null) cached = cache.isItemCached(filename);
        return cached;
    }

    public final String getItemPath(String filename) {
        String path = "";
        if (cache != null) path = cache.getItemPath(filename);
        return path;
    }

    public final String getItemTempPath(String filename) {
        String path = "";
        if (cache != null) path = cache.getItemTempPath(filename);
        return path;
    }

    public final void setItemEnabled(String filename, boolean enabled) {
        if (cache != null) cache.setItemEnabled(filename, enabled);
    }

    public final boolean hasLoadedItem(String filename) {
        boolean loaded = false;
        if (cache != null) loaded = cache.hasLoadedItem(filename);
        return loaded;
    }

    public final void setItemSizeAndStatus(String filename, int size, ItemStatus status) {
        if (cache != null) cache.setItemSizeAndStatus(filename, size, status);
    }

    public final void setItemSize(String filename, int size) {
        if (cache != null) cache.setItemSize(filename, size);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no live map.
     */
    public final CacheItem getItem(String filename) {
        CacheItem item;
        if (cache != null) item = cache.getItem(filename);
        else item = CacheItem.empty();
        return item;
    }

    /**
     * Same as download without overwriting, without autoplay and without a PendingIntent.
     */
    public final boolean downloadItem(String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when its file is cached and present on disk,
     * or when a download has been started. It returns false when there is no live map, the URL is
     * empty, or NetworkChecker reports no network. For example, a second call for a URL that is
     * still downloading returns true at once and starts nothing.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean downloaded = false;
        if (isPending(url)) {
            downloaded = true;
        }
        else {
            if (cache != null && url != null && url.length() > 0) {
                boolean isCached = false;
                String filename = "";
                // An item counts as cached only if its file still exists. A map entry whose file
                // is gone is downloaded again, and overwrite skips this check entirely.
                if (!overwrite && cache.isItemCached(url)) {
                    filename = cache.getItemPath(url);
                    if ((new File(filename)).exists()) isCached = true;
                }
                if (isCached) {
                    // Marks the found item READY and reports its path through ALREADY_IN_CACHE
                    // instead of downloading it.
                    cache.setItemStatus(url, ItemStatus.READY);
                    broadcastAlreadyInCache(url, filename);
                    downloaded = true;
                }
                else {
                    boolean isOnline = NetworkChecker.isAvailable();
                    if (isOnline) {
                        // Only a download that starts enters the foreground and adds one to
                        // activeDownloads, which its end takes away again.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        cache.setItemStatus(url, ItemStatus.QUEUED);
                        // The cache directory is created before the downloader is told to write
                        // into it.
                        new File(cache.getCacheDirectory()).mkdirs();
                        // A temporary path is recorded in the map before the download starts.
                        cache.setItemTempPath(url, cache.generateTempPath(url));
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI", url);
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH", cache.getItemPath(url));
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file name. The receivers
                        // compare this tag with currentFilename to decide whether the result
                        // belongs to the live map or must be handed to AudioCacheUpdater.
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        downloadIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.fenvator.laguinkachristiemp3offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(downloadIntent);
                        // Added only after startService, so the URL counts as pending until a
                        // DOWNLOADED, CANCELLED or ERROR result, or an updater outcome, removes
                        // it.
                        addPendingDownload(url);
                        downloaded = true;
                    }
                }
            }
        }
        return downloaded;
    }

    /**
     * Returns true whenever the item is cached, even when no path is found. Deleting needs no
     * network. The delete itself finishes asynchronously.
     */
    public final boolean deleteItem(final String filename) {
        // Does nothing and returns false for an empty name, when there is no live map, or when the
        // item is not cached.
        boolean result = false;
        if (cache != null && filename != null && filename.length() > 0 && cache.isItemCached(filename)) {
            final String path = cache.getItemPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // Only an existing file is deleted, in the background. The item is updated when
                // the callback reports the result.
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteComplete(boolean res) {
                            // After a successful deletion the item is disabled and set to READY,
                            // which marks the cache as changed through statusListener, and a
                            // DELETED broadcast is sent. A failure produces only an error
                            // broadcast.
                            if (res) {
                                AudioCacheService.this.setItemEnabled(filename, false);
                                AudioCacheService.this.setItemStatus(filename, ItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(filename, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // When the file is already gone, the entry is disabled and reset at once, and
                    // no DELETED broadcast is sent.
                    cache.setItemEnabled(filename, false);
                    cache.setItemStatus(filename, ItemStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    final void saveCache(String filename) {
        // Saves the live map under the given name, subject to the same guards as startSaver.
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Refuses empty names, a null map, and the name already being saved. A second request for
        // the same name while its save runs is dropped, not queued.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registering the map under the name makes it reachable through getCache by that name
            // while the save runs.
            registerCache(filename, cache);
            intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so a status change made during the save is newer
            // than this time and still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService on Android O and
            // later, and plain startService before that.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    final void startLoader(String filename) {
        // Only one name can be loading. Asking again for the loading name does nothing, while
        // asking for a different name replaces loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued request for this name is cleared once its load is running.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Makes the map for a file name the live one. If no map is registered under the name, an empty
     * map is created, registered and made live, and a load is requested. Otherwise the registered
     * map is adopted, with the previous live map merged into it when mergeChanges is set.
     */
    final void switchCache(String filename, boolean mergeChanges) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The merge is skipped when the registered map is already the live one, since merging
            // a map into itself would change nothing.
            if (mergeChanges && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // The name is updated in both branches, so later saves and download tags use it even while
        // the requested load is still running.
        currentFilename = filename;
    }

    /**
     * Passing a null map removes the entry for the key. An empty key is ignored. The
     * ConcurrentHashMap allows calls from several threads.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(key, cache);
                }
                else {
                    cachesByName.remove(key);
                }
            }
        }
    }

    /**
     * apply writes the flag to preferences in the background without waiting. An empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            cache = cachesByName.get(filename);
        }
        return cache;
    }

    /**
     * Each call counts one more active download. Repeated calls with the same id replace the shown
     * notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The broadcast helpers below each build an intent with one service action and
     * CATEGORY_DEFAULT, add their extras, and send it locally.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back with
        // ItemStatus.valueOf.
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.STATUS", status.name());
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra, so this error names no file.
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Applies FileDownloader results. A result is applied to the live map when its tag matches the
     * current file name or when the live map already holds the item. A DOWNLOADED result tagged
     * with another name is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doUpdate = false;
                    // Marks the item DOWNLOADING and counts it as pending again, which does
                    // nothing if it is already in the set.
                    if (isCurrent || cache.hasLoadedItem(fromUri)) doUpdate = true;
                    if (doUpdate) {
                        String toPath = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH");
                        cache.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doUpdate = false;
                    if (isCurrent || cache.hasLoadedItem(fromUri)) doUpdate = true;
                    if (doUpdate) {
                        String toPath = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH");
                        // The downloaded item is enabled before its status changes, so listeners
                        // reacting to DOWNLOADED already see it enabled.
                        cache.setItemEnabled(fromUri, true);
                        cache.setItemStatus(fromUri, ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Fires the caller's PendingIntent when autoplay was
                                    // requested. A PendingIntent that has been cancelled is
                                    // ignored.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        boolean decrementPending = false;
                        // Checked before the URL is removed from the pending set below. Removing
                        // it first would make isPending always false here.
                        if (isCurrent || isPending(fromUri)) decrementPending = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running the count drops from 2 to 1 and
                        // the notification stays. When it reaches 0, the cache is saved if it
                        // changed and the foreground notification is removed.
                        if (decrementPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true = remove notification
                            }
                        }
                    }
                    // A result tagged with another cache file is sent to AudioCacheUpdater so that
                    // file's contents can be updated. This can happen even when the live map has
                    // already been updated above.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download result, autoplay ones
                                // included, and then sets the updater's own file name, KEY and
                                // PATH extras.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doUpdate = false;
                    if (isCurrent || cache.hasLoadedItem(fromUri)) doUpdate = true;
                    if (doUpdate) {
                        long progress = intent.getLongExtra("com.fenvator.laguinkachristiemp3offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fenvator.laguinkachristiemp3offline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            // Takes the text after the last '/' or, failing that, after the last
                            // '\\' as the display name. For example, "/files/cache/song.mp3" gives
                            // "song.mp3".
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) pos = filePath.lastIndexOf('\\');
                            if (pos >= 0) {
                                displayName = filePath.substring(pos + 1);
                            }
                            else {
                                displayName = filePath;
                            }
                        }
                        // Reuses the shared builder, so the ongoing notification shows the current
                        // file name with its bytes-so-far against the total.
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doUpdate = false;
                    if (isCurrent || cache.hasLoadedItem(fromUri)) doUpdate = true;
                    if (doUpdate) {
                        // Unlike the DOWNLOADED handler, the URL leaves the pending set only when
                        // the count is also decremented.
                        cache.setItemStatus(fromUri, ItemStatus.CANCELLED);
                        boolean decrementPending = false;
                        if (isCurrent || isPending(fromUri)) decrementPending = true;
                        if (decrementPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true = remove notification
                            }
                        }
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean doUpdate = false;
                    if (isCurrent || cache.hasLoadedItem(fromUri)) doUpdate = true;
                    if (doUpdate) {
                        cache.setItemStatus(fromUri, ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is sent in its own error
                        // broadcast. Without one, the plain broadcastError is used.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FILE", message);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean decrementPending = false;
                        if (isCurrent || isPending(fromUri)) decrementPending = true;
                        if (decrementPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true = remove notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces a download that has started, with its source URI and target path.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvator.laguinkachristiemp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Applies AudioCacheUpdater outcomes for downloads that were tagged with a cache file other
     * than the current one. Only keys still pending affect the pending set and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY", false);
                    // Autoplay is handled here too, because the updater request carried the
                    // download's autoplay extras.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvator.laguinkachristiemp3offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A download already ended by the DOWNLOADED handler has left the pending set,
                    // so it is not counted twice. For example, a download whose item the live map
                    // also holds is decremented there, and this SAVED only re-broadcasts
                    // DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // true = remove notification
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own. They only end the
                // pending download's bookkeeping.
                String key = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // true = remove notification
                        }
                    }
                }
            }
            else if ("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // true = remove notification
                        }
                    }
                }
            }
        }
    }
}
