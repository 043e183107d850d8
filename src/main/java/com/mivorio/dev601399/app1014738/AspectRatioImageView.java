/*
 * An image view that sizes itself from its drawable's proportions and can cap its content box to a
 * fraction of an ancestor view's size. The constructor reads the XML attributes once into final
 * fields. onMeasure then narrows the available content size using the referenced ancestor, if any.
 * It turns the drawable's intrinsic size into EXACTLY measure specs for the constrained axes and
 * passes them to ImageView's own measuring.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    /**
     * When set alone, the width comes from the incoming spec and the height is derived from it.
     */
    private final boolean keepWidthRatio;
    /**
     * When set alone, the height comes from the incoming spec and the width is derived from it.
     */
    private final boolean keepHeightRatio;
    /**
     * Holds -1 when no reference view is configured, which turns the ancestor cap off.
     */
    private final int referenceViewId;
    /**
     * Fraction of the reference view's width; if both ratios are 1.0, the ancestor cap is skipped
     * even when a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;


    /**
     * Two-argument constructor, the one used for XML inflation; it delegates with defStyle 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The values are read only here, so later attribute changes have no effect on this
        // instance.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute is a bit mask: 1 keeps the width ratio, 2 the height ratio, 3 both.
        this.keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
        this.keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycle only after every value has been read, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }


    /**
     * Both spec sizes include padding, so padding is subtracted first and added back to every
     * derived size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Content size excluding padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the size to a fraction of the referenced ancestor view
        if (this.referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // Stops at the first ancestor carrying the reference id, or above the root view.
            for (ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
            {
                View parent = (View) ancestor;
                if (parent.getId() == this.referenceViewId)
                {
                    // Without layout params no cap is applied, but the loop still stops at this
                    // ancestor.
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        double referenceWidth;
                        // Only an explicit pixel size is positive; MATCH_PARENT and WRAP_CONTENT
                        // fall back to the ancestor's size from its most recent measure pass.
                        if (params.width > 0)
                        {
                            referenceWidth = params.width;
                        }
                        else
                        {
                            referenceWidth = parent.getMeasuredWidth();
                        }

                        // Example: a 1000 px reference width, widthRatio 0.5 and 20 px horizontal
                        // padding give 480 px of content width.
                        double newWidth = referenceWidth * this.widthRatio - horizontalPadding;
                        double newHeight;

                        double referenceHeight;
                        if (params.height > 0)
                        {
                            referenceHeight = params.height;
                            newHeight = referenceHeight * this.heightRatio - verticalPadding;
                        }
                        else
                        {
                            referenceHeight = parent.getMeasuredHeight();
                            newHeight = referenceHeight * this.heightRatio - verticalPadding;
                        }


                        // The cap can only shrink the available size, never grow it, and a zero or
                        // negative result is ignored.
                        if (newWidth > 0 && maxWidth > newWidth)
                        {
                            maxWidth = newWidth;
                        }

                        if (newHeight > 0 && maxHeight > newHeight)
                        {
                            maxHeight = newHeight;
                        }
                    }
                    break;
                }
            }
        }

        // Without a drawable, or with neither flag set, measuring falls through to ImageView
        // unchanged.
        Drawable d = this.getDrawable();

        if (d != null)
        {
            if (this.keepWidthRatio && this.keepHeightRatio)
            {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so the ratio is skipped for them and
                // default measuring is used instead.
                if (dw > 0 && dh > 0)
                {
                    double rw = Math.abs(maxWidth / dw);
                    double rh = Math.abs(maxHeight / dh);
                    // The smaller factor makes the image fit both bounds. Example: a 200x100
                    // drawable in 300x300 gives r = 1.5 and 300x150 content. An UNSPECIFIED axis,
                    // as in a scrolling list, bounds nothing and the other axis decides.
                    double r = widthMode == MeasureSpec.UNSPECIFIED ? rh
                            : heightMode == MeasureSpec.UNSPECIFIED ? rw : Math.min(rw, rh);
                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 149.6 becomes
                    // 150.
                    int width = horizontalPadding + (int) (dw * r + 0.5);
                    int height = verticalPadding + (int) (dh * r + 0.5);
                    // EXACTLY forces ImageView to take these sizes instead of applying its own
                    // wrap or limit logic.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.keepWidthRatio)
            {
                double dw = d.getIntrinsicWidth();

                if (dw > 0)
                {
                    double dh = d.getIntrinsicHeight();
                    // Only the height spec is replaced. Example: 300 px of content width and a
                    // 200x100 drawable give a content height of 150 px.
                    int height = verticalPadding + (int) (maxWidth * dh / dw + 0.5);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepHeightRatio)
            {
                double dh = d.getIntrinsicHeight();

                if (dh > 0.0)
                {
                    double dw = d.getIntrinsicWidth();
                    // Only the width spec is replaced. Example: 150 px of content height and a
                    // 200x100 drawable give a content width of 300 px.
                    int width = horizontalPadding + (int) (maxHeight * dw / dh + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
