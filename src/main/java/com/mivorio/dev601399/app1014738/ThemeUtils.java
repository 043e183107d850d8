/*
 * Static helpers that resolve attributes through the context's theme, returning a fallback when
 * the theme does not define one.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource an attribute of the theme points at, or 0 when it points at none. */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference stays unresolved and its data is the referenced
        // resource id; any other value type gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    static Context createThemedContext(Context context, int themeResId)
    {
        // The wrapper applies themeResId over the base context's resources.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour an attribute of the theme gives, or 0 when it gives none. */
    static int getColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value, whose data is taken
        // as the colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    static int getPrimaryColor(Context context)
    {
        return getColor(context, R.attr.colorPrimary);
    }

    /** The theme's accent colour, or the primary colour when the theme has none. */
    static int getSecondaryColor(Context context, int primaryColor)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : primaryColor;
    }
}
