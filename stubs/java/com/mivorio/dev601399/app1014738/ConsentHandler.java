/*
 * Static flag tracks consent; revoke ignores its context.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;

/**
 * Stand-in for the ad service's consent glue, which is not served here. It only remembers whether
 * consent is granted; no ad request reads it.
 */
public final class ConsentHandler
{
    static boolean granted;

    private ConsentHandler()
    {
    }

    public static void grant()
    {
        granted = true;
    }

    public static void revoke(Context context)
    {
        granted = false;
    }
}
