/*
 * Deletes a path on a background thread and hands File.delete's answer to the callback on the main
 * thread.
 */
package com.mivorio.dev842139.app995173;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // At least one path must be given, and only the first is deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
