/*
 * Static predicates and formatters over Uri values; none of them keep state.
 */
package com.mivorio.dev601399.app1014738;

import android.net.Uri;

/**
 * Answers questions about the links a page opens.
 */
final class UriInspector
{
    /** Links of this scheme open screens of the app itself. */
    static final String APP_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriInspector()
    {
    }

    static boolean isAppLink(Uri uri)
    {
        // The comparison ignores case, so an upper-case form of APP_SCHEME matches too; a link
        // without a scheme never does.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a person reads it: without the "//" after a web scheme's colon. */
    static String getDisplayUrl(Uri uri)
    {
        String url = uri.toString();
        String scheme = uri.getScheme();
        if (scheme != null && url.startsWith(scheme + "://"))
            return url.substring(scheme.length() + 3);
        return url;
    }

    /** The number of a tel link, without its scheme and without any parameters. */
    static String getPhoneNumber(Uri uri)
    {
        // A null scheme-specific part gives an empty string; tel:123;ext=4 gives 123.
        String number = uri.getSchemeSpecificPart();
        if (number == null)
            return "";
        int parameters = number.indexOf(';');
        return parameters >= 0 ? number.substring(0, parameters) : number;
    }

    /** Web, file and inline pages load in the WebView; every other scheme goes to another app. */
    static boolean shouldLoadInWebView(Uri uri)
    {
        String scheme = uri.getScheme();
        // A null scheme, as in a relative link, also counts as a page for the WebView.
        return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /** Shortens a long link for a toast, ending it with an ellipsis. */
    static String formatDisplayUrl(String url)
    {
        if (url == null)
            return "";
        // A 61-character link keeps its first 59 characters plus the ellipsis, 60 in all; links of
        // 60 characters or fewer pass unchanged.
        return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
    }
}
