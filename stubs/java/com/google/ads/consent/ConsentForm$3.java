package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the ad-consent SDK, which is not served here: the form's show listener, which
 * marks the form as shown.
 */
public final class ConsentForm$3 implements DialogInterface.OnShowListener
{
    private final ConsentForm form;

    public ConsentForm$3(ConsentForm form)
    {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        form.loadState = ConsentForm.LoadState.SHOWN;
    }
}
