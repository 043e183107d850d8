/*
 * Builds and launches ACTION_VIEW or ACTION_SENDTO intents for a uri or url; openAppLink reports
 * failure as false, while openUrl lets the exception through.
 */
package com.mivorio.dev601399.app1014738;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities that take the links a page hands on.
 */
final class IntentUtils
{
    private IntentUtils()
    {
    }

    /** Opens an app link in whichever app takes it; false when none does. */
    static boolean openAppLink(Context context, Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking resolveActivity first avoids starting an intent that no app handles; the catch
        // still covers a handler that goes away between the check and the start.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            return false;
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** An sms link views the conversation; an smsto link writes a message to the number. */
    static Intent buildIntent(Uri uri, String scheme)
    {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
