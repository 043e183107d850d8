/*
 * Supplies only the data-source step for a bundled track: the inherited retrieving task hands over
 * the retriever and the asset's descriptor, and the track's information is then read from it.
 */
package com.mivorio.dev601399.app1014738;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's information from its asset.
 */
public class AssetMetadataTask extends TrackInfoTask.Retrieving<AssetFileDescriptor>
{
    public AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    /** The descriptor is closed once the retriever has it. */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException
    {
        try (AssetFileDescriptor source = asset)
        {
            // Offset and length matter because a bundled asset can lie inside a larger file, so
            // the whole descriptor is not the track.
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        }
    }
}
