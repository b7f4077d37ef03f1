package com.fenvator.laguinkachristiemp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the outcome on the main
 * thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteComplete(success);
    }
}
