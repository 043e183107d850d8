package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK, which is not served here: the form's listener, with the member
 * names the application's listener overrides. a() is told the form has loaded, a(status) the
 * user's answer, and b() that the form closed or could not show.
 */
public abstract class ConsentFormListener
{
    public void a()
    {
    }

    public void a(ConsentStatus status)
    {
    }

    public void b()
    {
    }
}
