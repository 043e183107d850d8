/*
 * Loads a saved cache map on a background worker and reports the outcome as a local broadcast. The
 * map is registered with AudioCacheService before the answer goes out, so a receiver of LOADED can
 * look it up by the file name in the answer.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService under the file's name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, each carrying the file name and the MERGE_AND_DELETE flag it
 * was given.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first; a
            // missing file is an expected case and is not logged.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            Log.w("AudioCacheLoader", "Unable to load " + filename, e);
            result = "ERROR";
        }
        // The action ends in the result, e.g. a missing file gives an action ending in
        // broadcast.FILE_NOT_FOUND, so receivers register for each result name.
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged, false when the request had none, so the receiver can act
        // on what it asked for.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
