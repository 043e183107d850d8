/*
 * Answers three network questions from the active network's info, fetched afresh on each call; a
 * missing connectivity service or no active network makes every answer false.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's network state through the platform's connectivity service.
 */
final class ConnectivityUtils
{
    private ConnectivityUtils()
    {
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so the manager is checked before it is asked for the
        // active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network is connected. */
    static boolean isOnline()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** A network can be reached, connected or connecting. */
    static boolean isNetworkAvailable()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isAvailable();
    }

    /** Downloads run on a connected network that is not roaming. */
    static boolean isDownloadAllowed()
    {
        NetworkInfo network = activeNetwork();
        // Example: a connected network that is roaming gives false here, while isOnline gives
        // true.
        return network != null && network.isConnected() && !network.isRoaming();
    }
}
