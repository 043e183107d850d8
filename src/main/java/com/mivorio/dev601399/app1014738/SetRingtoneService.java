/*
 * Handles each request on IntentService's worker thread. It reads the track, an optional asset
 * folder and a RingtoneManager type from prefixed extras. It then copies the track from the app's
 * assets or over HTTP into the app's external ringtones directory and registers that file as the
 * default sound for the type. Success and failure alike end in one local broadcast, so a caller
 * waiting for RINGTONE_SET or ERROR always hears back.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the app's ringtones folder and makes it the device's ringtone, notification
 * or alarm sound. It answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the copy becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try
        {
            File directory = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // The file takes the last segment of the track's url as its name, so chime.wav is
            // written as chime.wav, and a later track of the same name overwrites it.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            HttpURLConnection connection = null;
            InputStream in;
            // An asset in folder Audio592652 opens as Audio592652/chime.wav; an empty or missing
            // folder opens the uri from the assets root.
            if (item.isAsset())
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            else
            {
                connection = HttpUtil.openConnection(item.uri, "audio/*", null, 30000, 60000);
                in = connection.getInputStream();
            }
            try (InputStream source = in; OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            // Runs only after both streams are closed, so the sound points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            answer = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            answer = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", String.valueOf(e.getMessage()));
        }
        // With a category on the intent, only receivers whose filter lists CATEGORY_DEFAULT get
        // the answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
