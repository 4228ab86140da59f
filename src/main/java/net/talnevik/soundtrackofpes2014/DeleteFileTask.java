/*
 * Runs File.delete on a worker thread and passes the boolean it returns to the callback from
 * onPostExecute.
 */
package net.talnevik.soundtrackofpes2014;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is absent or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
