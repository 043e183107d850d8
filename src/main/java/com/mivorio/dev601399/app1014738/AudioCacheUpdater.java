/*
 * Applies one finished download to a cache file on a background worker and broadcasts the outcome.
 * A map registered with AudioCacheService is changed in place; otherwise the map is read from the
 * file, or started empty when the file does not exist. The whole map is then written back to the
 * file.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that asked for it (AUDIO_CACHE_FILENAME): the
 * entry KEY gets the file PATH and is marked downloaded. It answers SAVED or ERROR with every
 * extra it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_work_notification, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String result = "ERROR";
        // Any other action is answered with ERROR and changes nothing.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(PREFIX + "extra.KEY");
            String path = intent.getStringExtra(PREFIX + "extra.PATH");
            try
            {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.read(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // Only a missing file starts a new map with the default capacity; other
                        // read errors reach the outer catch and give ERROR.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // setPath creates the entry with its file first, and the status listener, if any,
                // is told last; adding a new key can evict the oldest entry and delete its file.
                map.setPath(key, path);
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets the file name, key and path back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
