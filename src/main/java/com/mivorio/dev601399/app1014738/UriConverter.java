/*
 * Static helpers that turn link text into Uri objects for other apps; toExternalUri unpacks
 * intent: links by scanning their ;key=value extras with the extra helper.
 */
package com.mivorio.dev601399.app1014738;

import android.net.Uri;

/**
 * Builds the uris handed to other apps from the links a page opens. The request code each call
 * site passes tells the callers' requests apart; it does not change the uri.
 */
final class UriConverter
{
    private UriConverter()
    {
    }

    /** A tel uri for the number, with its characters encoded. */
    static Uri toUri(String number, int requestCode)
    {
        return Uri.fromParts("tel", number, null);
    }

    /** The same link parsed again from its text, so that its parts are in their encoded form. */
    static Uri rebuild(Uri uri, int requestCode)
    {
        return Uri.parse(uri.toString());
    }

    /**
     * An intent: link becomes the web address it falls back to (its browser_fallback_url), or the
     * uri it carries; any other link is handed on as it is.
     */
    static Uri toExternalUri(Uri uri)
    {
        if (!"intent".equalsIgnoreCase(uri.getScheme()))
            return uri;
        String url = uri.toString();
        String fallback = extra(url, "S.browser_fallback_url=");
        // The fallback is stored encoded, so it is decoded before parsing.
        if (fallback != null)
            return Uri.parse(Uri.decode(fallback));
        int end = url.indexOf("#Intent;");
        String target = url.substring("intent:".length(), end >= 0 ? end : url.length());
        String scheme = extra(url, "scheme=");
        return Uri.parse(scheme != null ? scheme + ":" + target : target);
    }

    private static String extra(String url, String key)
    {
        int start = url.indexOf(";" + key);
        if (start < 0)
            return null;
        // Skipping the key and its leading semicolon leaves start at the value, which runs to the
        // next semicolon or to the end.
        start += key.length() + 1;
        int end = url.indexOf(';', start);
        return url.substring(start, end >= 0 ? end : url.length());
    }
}
