/*
 * A RecyclerView that drops its adapter each time it is detached from the window, so the adapter
 * and its views are released.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true as the second argument removes the current child views and recycles them
        // while the adapter is cleared.
        swapAdapter(null, true);
    }
}
