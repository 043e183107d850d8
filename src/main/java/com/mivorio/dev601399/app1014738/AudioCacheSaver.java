/*
 * Writes a registered cache map to its file on a background worker and reports SAVED or ERROR by
 * local broadcast. Nothing is read from disk here: the map must already be registered with
 * AudioCacheService under that name, or the answer is ERROR. The worker stays in the foreground
 * from creation until it is destroyed, which happens once its queued intents are done.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file, and answers SAVED or
 * ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification the cache's foreground workers show while they write. */
    static Notification workNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so every write happens while the worker is
        // in the foreground.
        startForeground(R.id.audio_cache_work_notification, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or the write fails.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                Log.w("AudioCacheSaver", "Unable to save " + filename, e);
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
