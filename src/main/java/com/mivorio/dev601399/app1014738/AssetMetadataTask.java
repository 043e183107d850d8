package com.mivorio.dev601399.app1014738;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a bundled track's information from its asset.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    public AssetMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0])
        {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readMetadata(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("AssetMetadataTask", "No metadata", e);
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
