/*
 * Reads the chosen player type from a private preferences file, falling back to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;

/**
 * The listener's podcast settings, kept in preferences.
 */
final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.mivorio.dev601399.app1014738.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
