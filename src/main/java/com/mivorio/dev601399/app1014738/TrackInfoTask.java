package com.mivorio.dev601399.app1014738;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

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

    /** Reads title, album, artist and year from a retriever whose data source is set. */
    static String[] readMetadata(MediaMetadataRetriever retriever)
    {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            String value = retriever.extractMetadata(keys[i]);
            values[i] = value != null ? value : "";
        }
        return values;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            Log.w("TrackInfoTask", "Unable to release the retriever", e);
        }
    }

    static void deliver(Listener listener, String[] info)
    {
        if (info == null)
            info = new String[]{"", "", "", ""};
        listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
    }
}
