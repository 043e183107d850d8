/*
 * AsyncTask base for loading track information off the main thread. Retrieving does the metadata
 * read in doInBackground and leaves only the choice of data source to subclasses. It delivers four
 * strings to the listener in onPostExecute on the main thread. A failed read is turned into four
 * empty strings there, not in the background.
 */
package com.mivorio.dev601399.app1014738;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's information for the info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Told the track's title, album, artist and year; a value the track lacks is empty. */
    public interface Listener
    {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the track's information with a MediaMetadataRetriever whose data source the subclass
     * sets from the task's parameter, and hands it to the listener; all empty when it can't be read.
     */
    abstract static class Retrieving<Params> extends TrackInfoTask<Params, String[]>
    {
        private final Listener listener;

        Retrieving(Listener listener)
        {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected String[] doInBackground(Params... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                setDataSource(retriever, sources[0]);
                // The key order matches the listener's arguments: title, album, artist, year.
                int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
                String[] values = new String[keys.length];
                for (int i = 0; i < keys.length; i++)
                {
                    String value = retriever.extractMetadata(keys[i]);
                    // A missing tag comes back as null and is stored as an empty string.
                    values[i] = value != null ? value : "";
                }
                return values;
            }
            catch (IOException | RuntimeException e)
            {
                Log.w(getClass().getSimpleName(), "No metadata for " + sources[0], e);
                // A bad source can surface as a runtime exception as well as an IOException;
                // either way null goes to onPostExecute.
                return null;
            }
            finally
            {
                // Release is guarded separately so that a failure there is only logged and does
                // not replace the try block's result.
                try
                {
                    retriever.release();
                }
                catch (Exception e)
                {
                    Log.w("TrackInfoTask", "Unable to release the retriever", e);
                }
            }
        }

        @Override
        protected void onPostExecute(String[] info)
        {
            if (info == null)
                info = new String[]{"", "", "", ""};
            listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
        }
    }
}
