package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the ad-consent SDK, which is not served here. b() tells whether the user is outside
 * the area where consent is asked; with no location service here, the answer is no, so the form
 * is shown.
 */
public final class ConsentInformation
{
    private ConsentInformation()
    {
    }

    public static ConsentInformation a(Context context)
    {
        return new ConsentInformation();
    }

    public boolean b()
    {
        return false;
    }
}
