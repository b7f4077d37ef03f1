package com.fenvator.laguinkachristiemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache, registers it under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR with the start intent's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cache.read(in);
        }
        finally {
            in.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvator.laguinkachristiemp3offline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.fenvator.laguinkachristiemp3offline.AudioCacheLoader.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
