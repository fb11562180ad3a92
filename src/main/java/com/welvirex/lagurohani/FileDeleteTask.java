/*
 * Deletes the given paths on AsyncTask's background thread and hands one combined result to an
 * optional callback.
 */
package com.welvirex.lagurohani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback runs on the main thread with true when every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean succeed);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeed = true;
        // The non-short-circuit &= still tries every path after a failure: with two paths whose
        // first delete fails, both are tried and the result is false; no paths at all gives true.
        for (String path : paths)
            succeed &= new File(path).delete();
        return succeed;
    }

    @Override
    protected void onPostExecute(Boolean succeed) {
        if (callback != null)
            callback.onResult(succeed);
    }
}
