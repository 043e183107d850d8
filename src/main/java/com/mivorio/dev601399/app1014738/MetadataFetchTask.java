package com.mivorio.dev601399.app1014738;

import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads a track's information from its file: a web address or a path on the device.
 */
public class MetadataFetchTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    public MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (URLUtil.isNetworkUrl(uris[0]))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return readMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            Log.w("MetadataFetchTask", "No metadata for " + uris[0], e);
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        deliver(listener, info);
    }
}
