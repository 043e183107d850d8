/*
 * A RecyclerView that sets its adapter to null whenever it is detached from the window, so a
 * detached view no longer holds the adapter.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current child views, not just the adapter
        // reference.
        swapAdapter(null, true);
    }
}
