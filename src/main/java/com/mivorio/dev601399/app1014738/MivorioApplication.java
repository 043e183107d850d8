package com.mivorio.dev601399.app1014738;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context context = null;
    public static ForegroundListener foregroundListener = null;
    private final String placeholder = "null";
    public int startedActivities = 0;
    ConsentForm consentForm;
    boolean personalizedAds;

    public interface ForegroundListener
    {
        public void onForegroundChanged(boolean foreground);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext()
    {
        return MivorioApplication.context;
    }

    /**
     * true grants consent; false revokes it through the application context, which is null before
     * onCreate.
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
        // Runs after super.attachBaseContext so the application already has a base context, and
        // before any code that needs classes outside the main dex file.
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
               startedActivities++;
               // Only the 0-to-1 step reports foreground. A new activity starts before the old one
               // stops, so moving between activities never toggles the state.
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
               // Zero started activities means none is visible; the listener hears false once per
               // transition.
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

        // Set before the initializers below run, so getContext() is non-null from here on.
        resources = getResources();
        context = getApplicationContext();

        AppInitializer.initialize();
        AdManager.initialize();
    }

}
