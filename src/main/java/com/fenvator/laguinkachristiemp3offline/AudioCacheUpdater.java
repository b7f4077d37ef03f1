package com.fenvator.laguinkachristiemp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded in the cache of AUDIO_CACHE_FILENAME, a file that is not the current one,
 * writes that file and reports SAVED or ERROR with the start intent's extras (KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.KEY");
        String result = "ERROR";
        try {
            // A cache still registered under the name is newer than its file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setItemEnabled(key, true);
            cache.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        }
        catch (IOException ex) {
        }
        Intent reply = new Intent("com.fenvator.laguinkachristiemp3offline.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
