package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // True for no paths; &= does not short-circuit, so every path is tried, and one failed
        // delete, including of a missing file, makes it false.
        boolean succeeded = true;
        for (String path : paths) {
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onDeleteFinished(succeeded);
        }
    }
}
