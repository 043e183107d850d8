/*
 * The application class installs MultiDex, stores the application context and resources in static
 * fields, and starts the app and ad components. It counts started activities and tells one static
 * listener when the app enters or leaves the foreground. The nested ConsentListener reacts to
 * consent form callbacks: it either shows the form's dialog or records whether personalized ads
 * are allowed. applyConsent forwards a yes or no to ConsentHandler.
 */
package com.mivorio.dev601399.app1014738;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class MivorioApplication extends AirBopApplication
{
    private static Resources resources;
    /**
     * Stays null until onCreate runs, so getContext returns null before then.
     */
    private static Context context = null;
    /**
     * Only one listener is held; assigning a new one replaces the previous one.
     */
    public static ForegroundListener foregroundListener = null;
    private final String placeholder = "null";
    /**
     * The number of activities that are started but not yet stopped; 0 means the app is in the
     * background.
     */
    public int startedActivities = 0;
    ConsentForm consentForm;
    boolean personalizedAds;

    public interface ForegroundListener
    {
        public void onForegroundChanged(boolean foreground);
    }

    public static Context getContext()
    {
        return MivorioApplication.context;
    }

    /**
     * A false value revokes through the static context, so it relies on onCreate having stored it.
     */
    static void applyConsent(boolean status)
    {
      if (status)
      {
          ConsentHandler.grant();
      }
      else
      {
          ConsentHandler.revoke(context);
      }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // This runs in attachBaseContext so the secondary dex files are loaded before onCreate or
        // any other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Counts started activities to tell when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
           @Override
           public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
           }

           @Override
           public void onActivityStarted(Activity activity) {
               // Switching activities starts the new one before stopping the old one, so the count
               // goes 1, 2, 1 and no background event fires in between.
               startedActivities++;
               if ((startedActivities == 1) && (foregroundListener != null)) {
                   foregroundListener.onForegroundChanged(true);
               }
           }

           @Override
           public void onActivityResumed(Activity activity) {
           }

           @Override
           public void onActivityPaused(Activity activity) {
           }

           @Override
           public void onActivityStopped(Activity activity) {
               startedActivities--;
               if ((startedActivities == 0) && (foregroundListener != null)) {
                   foregroundListener.onForegroundChanged(false);
               }
           }

           @Override
           public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
           }

           @Override
           public void onActivityDestroyed(Activity activity) {
           }
        });

        resources = getResources();
        context = getApplicationContext();

        // These run after the context is stored, so getContext returns a value during their
        // initialization.
        AppInitializer.initialize();
        AdManager.initialize();
    }

    /**
     * Holds the application so the callbacks can read its consent form and write its
     * personalizedAds flag.
     */
    static final class ConsentListener extends ConsentFormListener
    {
        final MivorioApplication application;

        ConsentListener(MivorioApplication application) {
            this.application = application;
        }

        @Override
        public final void a()
        {
            ConsentForm consentForm = application.consentForm;
            // If the form is not loaded or this check holds, the dialog is not shown and the
            // listener's b callback runs instead.
            if (consentForm.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(consentForm.context).b())
            {
                consentForm.listener.b();
            }
            else
            {
                // The dialog is made full-screen with a transparent background before it is shown.
                consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
                consentForm.dialog.show();
                // If show did not display the dialog, the code takes the same fallback as the
                // not-loaded case.
                if (!consentForm.dialog.isShowing())
                {
                    consentForm.listener.b();
                }
            }
        }

        @Override
        public final void a(ConsentStatus status)
        {
            // Only PERSONALIZED sets the flag to true; every other status clears it.
            application.personalizedAds = status.equals(ConsentStatus.PERSONALIZED);
        }

        @Override
        public final void b()
        {
            // Clears the flag, so personalized ads stay off.
            application.personalizedAds = false;
        }
    }
}
