/*
 * Starts the session with the application context, so call it only after the application has set
 * that context, since it is read here.
 */
package com.mivorio.dev601399.app1014738;

/**
 * Runs the application's own start-up work once MivorioApplication has set its context.
 */
final class AppInitializer
{
    private AppInitializer()
    {
    }

    static void initialize()
    {
        SessionManager.startSession(MivorioApplication.getContext());
    }
}
