/*
 * Deletes the file at the first path given to execute() in the background. It then hands the
 * result to the callback in onPostExecute, which runs on the main thread.
 */
package com.sellarex.KicauBurungKolibri;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread, then reports on the main thread whether it is gone. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete also returns false when the file did not exist, so
        // the callback cannot tell "missing" from "could not delete".
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
