/*
 * A RecyclerView subclass whose three constructors only forward to the framework; it adds
 * behaviour only at window detach.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases its adapter as soon as the view leaves the window.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so a reattached view
        // shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
