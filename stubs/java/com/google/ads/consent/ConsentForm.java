package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the ad-consent SDK, which is not served here. The form is a plain dialog asking
 * whether ads may be personalized; the answer goes to the listener as a ConsentStatus.
 */
public final class ConsentForm
{
    public enum LoadState
    {
        NOT_READY,
        LOADED,
        SHOWN
    }

    public final Context context;
    public final ConsentFormListener listener;
    public final Dialog dialog;
    public LoadState loadState = LoadState.NOT_READY;

    public ConsentForm(Context context, ConsentFormListener listener)
    {
        this.context = context;
        this.listener = listener;
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ConsentForm.this.listener.a(which == DialogInterface.BUTTON_POSITIVE
                        ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
            }
        };
        this.dialog = new AlertDialog.Builder(context)
                .setMessage("May ads be personalized for you?")
                .setPositiveButton("Personalized", answer)
                .setNegativeButton("Not personalized", answer)
                .create();
    }

    /** The form has nothing to fetch, so it is loaded at once and the listener told. */
    public void load()
    {
        // Here load() fetches nothing and calls the listener at once; the SDK's ConsentForm.load()
        // loads its form page into a WebView and reports later.
        loadState = LoadState.LOADED;
        listener.a();
    }
}
