/*
 * Keeps a session counter in a private preferences file; startSession increments and saves it,
 * getSessionId reads it back.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers the app's sessions: each start of the application begins a new one, kept in
 * preferences.
 */
final class SessionManager
{
    private static final String PREFS_NAME = "com.mivorio.dev601399.app1014738.SessionManager";
    private static final String KEY_SESSION_ID = "sessionId";

    private SessionManager()
    {
    }

    static int startSession(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value defaults to 0 here, so the first call saves 1 and the next one saves 2.
        int sessionId = prefs.getInt(KEY_SESSION_ID, 0) + 1;
        // commit writes synchronously, so the new id is stored before the method returns.
        prefs.edit().putInt(KEY_SESSION_ID, sessionId).commit();
        return sessionId;
    }

    /** The current session's id, or -1 before the first session has started. */
    static int getSessionId(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_SESSION_ID, -1);
    }
}
