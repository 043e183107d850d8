/*
 * Gets the app's display name, either from its label resource or, when the label was given as
 * plain text, by loading it through the package manager.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;

/**
 * The app's name as it is shown.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /** The resource id of the app's label, or 0 when the label is plain text. */
    static int resolveId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int labelId)
    {
        return labelId != 0 ? context.getString(labelId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
