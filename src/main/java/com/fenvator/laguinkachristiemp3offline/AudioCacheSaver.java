package com.fenvator.laguinkachristiemp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file of that name and reports SAVED or
 * ERROR with the start intent's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and AudioCacheUpdater are started with startForegroundService, so each shows this at once.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (cache != null) {
                write(this, filename, cache);
                result = "SAVED";
            }
        }
        catch (IOException ex) {
        }
        Intent reply = new Intent("com.fenvator.laguinkachristiemp3offline.AudioCacheSaver.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
