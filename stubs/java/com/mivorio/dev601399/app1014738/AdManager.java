/*
 * initialize builds and loads the consent form with the application's listener, while the ad calls
 * do nothing.
 */
package com.mivorio.dev601399.app1014738;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

/**
 * Stand-in for the ad service glue, which is not served here. No ads are shown; at start it opens
 * the consent form (itself a stand-in) with the application's listener, so the user's answer
 * reaches MivorioApplication.personalizedAds.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void initialize()
    {
        MivorioApplication application = (MivorioApplication) MivorioApplication.getContext();
        application.consentForm = new ConsentForm(application, new MivorioApplication.ConsentListener(application));
        application.consentForm.load();
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdOptions.Placement placement)
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    public static void resetState()
    {
    }
}
