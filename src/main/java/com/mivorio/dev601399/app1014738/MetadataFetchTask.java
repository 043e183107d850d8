/*
 * Picks how a MediaMetadataRetriever opens a track before the inherited retrieval reads it.
 */
package com.mivorio.dev601399.app1014738;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads a track's information from its file: a web address or a path on the device.
 */
public class MetadataFetchTask extends TrackInfoTask.Retrieving<String>
{
    public MetadataFetchTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // Network urls go through the overload that takes request headers, here an empty map;
        // anything else is opened as a local path.
        if (URLUtil.isNetworkUrl(uri))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else
            retriever.setDataSource(uri);
    }
}
