/*
 * Deletes one file on an AsyncTask worker thread and passes the result of File.delete to a
 * DeleteCallback on the main thread.
 */
package com.pelvolix.arabic.christian;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result to the callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a folder that is
        // not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
