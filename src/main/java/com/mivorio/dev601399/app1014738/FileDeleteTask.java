/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread; a null listener drops the result.
 */
package com.mivorio.dev601399.app1014738;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its listener whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A file that is already absent counts as deleted, and &= evaluates every path even
            // after a failure, so one failure makes the result false.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
            listener.onResult(result);
    }
}
