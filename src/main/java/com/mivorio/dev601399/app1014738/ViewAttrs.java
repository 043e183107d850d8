package com.mivorio.dev601399.app1014738;

/**
 * The custom views' attribute arrays, declared in res/values/attrs.xml.
 */
final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    static final class styleable
    {
        /** Indices: 0 keep-ratio flags, 1 height ratio, 2 reference view, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable()
        {
        }
    }
}
